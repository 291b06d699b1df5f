package com.torneno.ix.changelog;

/**
 * Kind of change made to an Appian Designer object.
 */
public enum ChangeType {
    upsert,
    delete;
}
