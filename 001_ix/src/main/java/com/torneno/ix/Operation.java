/*
 * Names the two directions of a transfer: import and export.
 */
package com.torneno.ix;

public enum Operation {
    IMPORT,
    EXPORT;
}
