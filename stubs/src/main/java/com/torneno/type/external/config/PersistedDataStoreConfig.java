/* Stand-in for the server platform (not part of ix): the configuration of a data store: its entities and options. */
package com.torneno.type.external.config;

import java.util.List;

public interface PersistedDataStoreConfig {
  Integer VERSION_NUMBER_LATEST = -1;

  Long getId();

  void setId(Long id);

  String getUuid();

  void setUuid(String uuid);

  String getName();

  boolean isDraft();

  void setDraft(boolean draft);

  boolean isAutoUpdateSchema();

  void setAdaptingExplicitSqlNames(boolean adaptingExplicitSqlNames);

  List<PersistedEntity> getEntities();
}
