/* Stand-in for the server platform (not part of ix): the data stores whose schemas were updated, and those that failed
 * with the database's message. */
package com.torneno.type.external.teneoimpl;

import com.torneno.type.external.config.PersistedDataStoreConfig;

import java.util.List;
import java.util.Map;

public class SchemaUpdateResult {
  private final List<PersistedDataStoreConfig> updateSuccesses;
  private final Map<PersistedDataStoreConfig, String> updateFailures;

  public SchemaUpdateResult(List<PersistedDataStoreConfig> updateSuccesses, Map<PersistedDataStoreConfig, String> updateFailures) {
    this.updateSuccesses = updateSuccesses;
    this.updateFailures = updateFailures;
  }

  public List<PersistedDataStoreConfig> getUpdateSuccesses() {
    return updateSuccesses;
  }

  public Map<PersistedDataStoreConfig, String> getUpdateFailures() {
    return updateFailures;
  }
}
