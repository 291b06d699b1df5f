/* Stand-in for the server platform (not part of ix): checks and updates the database schemas of data stores when the
 * datatypes of their entities change. */
package com.torneno.type.external;

import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.type.external.config.PersistedDataStoreConfig;
import com.torneno.type.external.teneoimpl.SchemaUpdateResult;

import java.util.Set;

public interface DataStoreSchemaService {
  SchemaValidationResult validateDataStoreSchemas(Set<Long> datatypeIds, Set<String> packageDataStoreUuids);

  SchemaValidationResult validateDataStoreSchemasPreSave(Set<Long> datatypeIds, Set<PersistedDataStoreConfig> dataStores);

  SchemaUpdateResult updateDataStoreSchemasIfEnabled(Set<Long> dataStoreIds) throws AppianException;
}
