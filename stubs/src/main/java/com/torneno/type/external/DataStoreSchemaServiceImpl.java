/* Stand-in for the server platform (not part of ix): the data store schema service. No database is rebuilt, so no
 * persisted schema can differ from its data store: validating the persisted schemas finds nothing; before a save, the
 * data stores (of those given) that keep one of the datatypes and update their schema automatically are reported as to
 * be updated; updating a schema succeeds for every data store that exists. */
package com.torneno.type.external;

import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.type.external.config.DataStoreConfigRepository;
import com.torneno.type.external.config.PersistedDataStoreConfig;
import com.torneno.type.external.config.PersistedEntity;
import com.torneno.type.external.config.content.DataStoreConfigRepositoryContentImpl;
import com.torneno.type.external.teneoimpl.SchemaUpdateResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class DataStoreSchemaServiceImpl implements DataStoreSchemaService {
  private final ContentService contentService;

  public DataStoreSchemaServiceImpl(ContentService contentService) {
    this.contentService = contentService;
  }

  @Override
  public SchemaValidationResult validateDataStoreSchemas(Set<Long> datatypeIds, Set<String> packageDataStoreUuids) {
    return new SchemaValidationResult(new ArrayList<>(), new ArrayList<>());
  }

  @Override
  public SchemaValidationResult validateDataStoreSchemasPreSave(Set<Long> datatypeIds, Set<PersistedDataStoreConfig> dataStores) {
    List<DataStoreConfigWithValidationResult> willAutoUpdate = new ArrayList<>();
    for (PersistedDataStoreConfig dsc : dataStores) {
      if (dsc.isAutoUpdateSchema() && keepsAny(dsc, datatypeIds)) {
        willAutoUpdate.add(new DataStoreConfigWithValidationResult(dsc, new ValidationResult()));
      }
    }
    return new SchemaValidationResult(willAutoUpdate, new ArrayList<>());
  }

  @Override
  public SchemaUpdateResult updateDataStoreSchemasIfEnabled(Set<Long> dataStoreIds) throws AppianException {
    DataStoreConfigRepository repository = new DataStoreConfigRepositoryContentImpl(contentService, null);
    List<PersistedDataStoreConfig> updated = new ArrayList<>();
    for (Long id : dataStoreIds) {
      updated.add(repository.getVersion(id, PersistedDataStoreConfig.VERSION_NUMBER_LATEST));
    }
    return new SchemaUpdateResult(updated, new HashMap<>());
  }

  private static boolean keepsAny(PersistedDataStoreConfig dsc, Set<Long> datatypeIds) {
    for (PersistedEntity entity : dsc.getEntities()) {
      if (entity.getType() != null && datatypeIds.contains(entity.getType().getId())) {
        return true;
      }
    }
    return false;
  }
}
