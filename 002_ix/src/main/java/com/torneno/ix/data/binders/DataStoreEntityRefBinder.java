package com.torneno.ix.data.binders;

import com.torneno.common.ClassUtils;
import com.torneno.ix.ImportDriver;
import com.torneno.ix.Type;
import com.torneno.ix.binding.ExportBindingMap;
import com.torneno.ix.binding.ExtractReferencesContext;
import com.torneno.ix.binding.ImportBindingMap;
import com.torneno.ix.binding.ObjectReference;
import com.torneno.ix.binding.ReferenceContext;
import com.torneno.ix.binding.UnresolvedException;
import com.torneno.ix.diagnostics.Diagnostic;
import com.torneno.ix.refs.CustomBinder;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.Provider;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.type.external.config.DataStoreConfigRepository;
import com.torneno.type.external.config.DataStoreConfigRepository.CompositeId;
import com.torneno.type.external.config.DataStoreConfigRepository.CompositeUuid;
import com.torneno.type.external.config.DataStoreEntityRef;
import com.torneno.type.external.config.PersistedDataStoreConfig;
import com.torneno.type.external.config.PersistedEntity;
import com.torneno.type.external.config.content.DataStoreConfigRepositoryContentImpl;
import com.torneno.type.model.DatatypeModelRepositoryProvider;
import com.torneno.type.model.DatatypeModelRepositoryProviderImpl;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Binder for {@link DataStoreEntityRef}.
 *
 * Each entity ref refers to an entity within a particular data store, so when exporting / importing an {@code entityRef},
 * we also reference the corresponding data store.
 *
 * On export, we re-write the entity's ID from {@code <dataStoreId>:<entityUuid>} to uuid(data store) + ":" + entity uuid.
 *
 * On import, we start by parsing out the data store uuid from the {@code compositeUuid} property.
 * If the DS is in the package, and we are doing a dry run, we can safely leave the entity ref uuid as-is, else we
 * retrieve the data store that has been imported, parse out the entity uuid from the {@code compositeUuid} property,
 * and then set the entity ref's {@code id} to be {@code <dataStoreId>:<entityUuid>}.
 *
 */
public class DataStoreEntityRefBinder implements CustomBinder<DataStoreEntityRef> {

  private static final Logger LOG = Logger.getLogger(DataStoreEntityRefBinder.class);

  static final String COMPOSITE_UUID_FIELD_NAME = "compositeUuid";

  @Override
  public void bindLocalIdsToUuids(DataStoreEntityRef entityRef, ReferenceContext referenceContext, ExportBindingMap bindings, ServiceContext sc, List<Diagnostic> diagnostics)
  throws UnresolvedException {
    // If the id is blank, then we are exporting an unbound "empty" entity ref
    String id = entityRef.getId();
    if (StringUtils.isBlank(id)) {
      return;
    }

    // Read the data store id from the entity ref
    CompositeId compositeId = CompositeId.valueOf(id);
    Long dataStoreId = compositeId.dscId;

    // Bind the data store id to its uuid to produce a composite uuid for the entity ref
    String dataStoreUuid = (String) bindings.get(Type.DATA_STORE).bindReference(dataStoreId, referenceContext);

    // Cannot perform binding so return early
    if (dataStoreUuid == null) {
      return;
    }

    CompositeUuid compositeUuid = new CompositeUuid(dataStoreUuid, compositeId.entityUuid);
    setUuid(entityRef, compositeUuid.toEntityUuid());
  }

  @Override
  public void bindUuidsToLocalIds(DataStoreEntityRef entityRef, ReferenceContext referenceContext, ImportBindingMap bindings, ServiceContext sc, List<Diagnostic> diagnostics)
  throws UnresolvedException {
    // If the uuid is blank, then we are importing an unbound "empty" entity ref
    String uuid = getUuid(entityRef);
    if (StringUtils.isBlank(uuid)) {
      return;
    }

    // Read the data store uuid from the entity ref
    CompositeUuid compositeUuid = CompositeUuid.valueOf(uuid);
    String dataStoreUuid = compositeUuid.dataStoreUuid;
    String entityUuid = compositeUuid.entityUuid;

    // Bind the data store uuid to its id
    Long dataStoreId = (Long) bindings.get(Type.DATA_STORE).bindReference(dataStoreUuid, referenceContext);

    // Cannot perform binding so return early
    if (dataStoreId == null) {
      return;
    }

    CompositeId compositeId = new CompositeId(dataStoreId, entityUuid);

    // If we're dryRun importing, and the data store is in the package, then set an id of
    // <shouldBeDataStoreId>:<entityUuid> without checking that a data store is associated with <shouldBeDataStoreId>.
    if (bindings instanceof ImportDriver) {
      ImportDriver importDriver = (ImportDriver) bindings;
      boolean isDsInPackage = importDriver.getRemaining().get(Type.DATA_STORE).contains(dataStoreUuid)
        || importDriver.getTransported().get(Type.DATA_STORE).containsKey(dataStoreUuid);
      if (importDriver.isDryRun() && isDsInPackage) {
        entityRef.setId(compositeId.toEntityId());
        return;
      }
    }

    // Set the entity ref's id from the compositeId, using the original version id of the data store
    ContentService contentService = ServiceLocator.getContentService(sc);
    DatatypeModelRepositoryProvider dtmRepoProvider = new DatatypeModelRepositoryProviderImpl(
      sc);
    DataStoreConfigRepository repo = new DataStoreConfigRepositoryContentImpl(
      contentService,
      (Provider) dtmRepoProvider);
    verifyEntityIsPresentInDataStore(entityUuid, dataStoreUuid, dataStoreId, repo);
    dataStoreId = getOriginalVersionId(dataStoreId, contentService);
    compositeId = new CompositeId(dataStoreId, entityUuid);
    entityRef.setId(compositeId.toEntityId());
  }

  /**
   * Extracts the reference from the ds entity ref for the data store. We don't
   * check to see if the datatype exists here - that's done in {@link
   * DataStoreEntityRefBinder#bindUuidsToLocalIds(DataStoreEntityRef, ReferenceContext, ImportBindingMap, ServiceContext, List)}
   * while bindings are being retrieved.
   * The data store is referenced by the id when present, otherwise by the compositeUuid.
   */
  @Override
  public void extractReferences(DataStoreEntityRef entityRef, ReferenceContext referenceContext, ExtractReferencesContext ctx) {
    String id = entityRef.getId();
    if (!StringUtils.isBlank(id)) {
      Long dataStoreId = CompositeId.valueOf(id).dscId;
      ctx.add(ObjectReference.builder(referenceContext, Type.DATA_STORE).buildWithToId(dataStoreId));
    } else if (!StringUtils.isBlank(entityRef.getCompositeUuid())) {
      String uuid = CompositeUuid.valueOf(entityRef.getCompositeUuid()).dataStoreUuid;
      ctx.add(ObjectReference.builder(referenceContext, Type.DATA_STORE).buildWithToUuid(uuid));
    }
  }

  /**
   * Verifies that the entity uuid referenced is present in the data store by
   * retrieving the most recent version of the data store.
   */
  private void verifyEntityIsPresentInDataStore(String entityUuid, String dataStoreUuid, Long dataStoreId, DataStoreConfigRepository repo)
  throws UnresolvedException {
    PersistedDataStoreConfig dataStoreConfig;
    try {
      dataStoreConfig = repo.getVersion(dataStoreId, PersistedDataStoreConfig.VERSION_NUMBER_LATEST);
    } catch (Exception e) {
      throw new IllegalStateException("Could not retrieve data store with id: " + dataStoreId, e);
    }
    List<PersistedEntity> entities = dataStoreConfig.getEntities();
    for (PersistedEntity entity : entities) {
      if (entity.getUuid().equals(entityUuid)) {
        return;
      }
    }
    throw new UnresolvedDataStoreEntityException(entityUuid, dataStoreUuid, dataStoreId);
  }

  private Long getOriginalVersionId(Long dataStoreId, ContentService contentService) {
    try {
      return contentService.getVersionId(dataStoreId, Content.VERSION_ORIGINAL);
    } catch (Exception e) {
      // On failure, log and fall back to the given id
      LOG.error("Could not retrieved original version id for data store [id=" + dataStoreId + "]", e);
      return dataStoreId;
    }
  }

  public static String getUuid(DataStoreEntityRef ref) {
    return (String) ClassUtils.getDeclaredFieldValue(ref, COMPOSITE_UUID_FIELD_NAME);
  }

  public static void setUuid(DataStoreEntityRef ref, String uuid) {
    ClassUtils.setDeclaredField(ref, COMPOSITE_UUID_FIELD_NAME, uuid);
  }
}
