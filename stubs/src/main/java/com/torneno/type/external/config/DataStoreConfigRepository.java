/* Stand-in for the server platform (not part of ix): the repository of data store configurations (drafts and
 * published versions) with their role sets. Also the composite id and uuid of a data store entity. */
package com.torneno.type.external.config;

import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.content.ContentRole;
import com.torneno.suiteapi.content.ContentRoleMap;
import com.torneno.type.external.ValidationResult;

import java.util.Set;

public interface DataStoreConfigRepository {
  PersistedDataStoreConfig getVersion(Long id, Integer versionNumber) throws AppianException;

  PersistedDataStoreConfig getDraft(Long id) throws AppianException;

  Long createDraft(PersistedDataStoreConfig dsc) throws AppianException;

  void updateDraft(PersistedDataStoreConfig dsc) throws AppianException;

  /** Publishes the configuration as a new version (updateSchema: the database schema is brought up to date too). */
  void createVersion(PersistedDataStoreConfig dsc, boolean updateSchema) throws AppianException;

  ValidationResult validate(PersistedDataStoreConfig dsc);

  Set<ContentRole> getRoleSet(Long id) throws AppianException;

  void setRoleSet(Long id, Set<ContentRole> roleSet) throws AppianException;

  Set<ContentRole> toRoleSet(ContentRoleMap roleMap);

  /** "<dataStoreId>:<entityUuid>". */
  class CompositeId {
    public final Long dscId;
    public final String entityUuid;

    public CompositeId(Long dscId, String entityUuid) {
      this.dscId = dscId;
      this.entityUuid = entityUuid;
    }

    public static CompositeId valueOf(String entityId) {
      int i = entityId.indexOf(':');
      return new CompositeId(Long.valueOf(entityId.substring(0, i)), entityId.substring(i + 1));
    }

    public String toEntityId() {
      return dscId + ":" + entityUuid;
    }
  }

  /** "<dataStoreUuid>:<entityUuid>". */
  class CompositeUuid {
    public final String dataStoreUuid;
    public final String entityUuid;

    public CompositeUuid(String dataStoreUuid, String entityUuid) {
      this.dataStoreUuid = dataStoreUuid;
      this.entityUuid = entityUuid;
    }

    public static CompositeUuid valueOf(String entityUuid) {
      int i = entityUuid.lastIndexOf(':');
      return new CompositeUuid(entityUuid.substring(0, i), entityUuid.substring(i + 1));
    }

    public String toEntityUuid() {
      return dataStoreUuid + ":" + entityUuid;
    }
  }
}
