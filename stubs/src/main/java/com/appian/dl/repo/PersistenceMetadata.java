/* Stand-in for the server platform (not part of ix): key, version and time-to-live of an entity. */
package com.appian.dl.repo;

public interface PersistenceMetadata {
  String getIdPropertyName();

  boolean isGeneratedId();

  /** Null when records carry no version. */
  String getVersionPropertyName();

  boolean isGeneratedVersion();

  /** Null when records never expire. */
  Long getTtlMsBeforeDeletion();
}
