/*
 * Translates a data store entity reference between a local composite id "entityUuid@dataStoreId"
 * and a portable composite uuid "entityUuid@dataStoreUuid". Only the part after the first "@" goes
 * through the DATA_STORE binding, and the entity uuid is copied unchanged. On export the result is
 * written into a private field by reflection. On import that field is read back, the entity is
 * checked against the latest version of the store's config, and the id is rebased onto the store's
 * original version id. A dry-run import of a store carried in the package skips the check and the
 * rebasing.
 */
package com.torneno.ix.data.binders;

import com.torneno.common.ClassUtils;
import com.torneno.ix.ImportDriver;
import com.torneno.ix.Type;
import com.torneno.ix.binding.Binding;
import com.torneno.ix.binding.ExportBindingMap;
import com.torneno.ix.binding.ImportBindingMap;
import com.torneno.ix.binding.UnresolvedException;
import com.torneno.ix.diagnostics.Diagnostic;
import com.torneno.ix.refs.BindingOptions;
import com.torneno.ix.refs.CustomBinder;
import com.torneno.ix.refs.UnresolvedDataStoreEntityException;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.Provider;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.type.external.config.DataStoreConfigRepository;
import com.torneno.type.external.config.DataStoreEntityRef;
import com.torneno.type.external.config.PersistedDataStoreConfig;
import com.torneno.type.external.config.PersistedEntity;
import com.torneno.type.external.config.content.DataStoreConfigRepositoryContentImpl;
import com.torneno.type.model.DatatypeModelRepositoryProvider;
import com.torneno.type.model.DatatypeModelRepositoryProviderImpl;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class DataStoreEntityRefBinder implements CustomBinder<DataStoreEntityRef> {
    /**
     * getUuid and setUuid both use this name to reach the field reflectively, so it must match the
     * declared field of DataStoreEntityRef.
     */
    static final           String                COMPOSITE_UUID_FIELD_NAME = "compositeUuid";
    private static final Logger                LOG                       = Logger.getLogger(DataStoreEntityRefBinder.class);

    @Override
    public void bindLocalIdsToUuids(final DataStoreEntityRef entityRef, final ExportBindingMap bindings, final BindingOptions options,
            final ServiceContext serviceContext, final List<Diagnostic> diagnostics) throws UnresolvedException {
        final String id = entityRef.getId();
        if (StringUtils.isBlank(id)) {
            return;
        }

        // The id splits at the first "@". For example, "abc@42" gives entity uuid "abc" and data
        // store id 42.
        final int idx = id.indexOf("@");
        if (idx == -1) {
            throw new IllegalStateException("The id of the data store entity must be a composite id with a \"@\" as "
                    + "separator: " + id);
        }

        final String uuid = id.substring(0, idx);
        // A non-numeric suffix such as "abc@x" makes Long.valueOf throw NumberFormatException.
        final Long dataStoreId = Long.valueOf(id.substring(idx + 1));

        final Binding<Long, String> binding = bindings.get(Type.DATA_STORE);

        final String dataStoreUuid;
        // With nullable options an unbound store may yield null. Otherwise bindNotNull is used.
        if (options.isNullable()) {
            dataStoreUuid = binding.bind(dataStoreId);
        } else {
            dataStoreUuid = binding.bindNotNull(dataStoreId);
        }

        // If the store uuid is null, the reference is left without a composite uuid.
        if (dataStoreUuid == null) {
            return;
        }

        // For example, "abc@42" with store 42 bound to "ds-1" stores "abc@ds-1". getId is left as
        // it was.
        setUuid(entityRef, uuid + "@" + dataStoreUuid);
    }

    @Override
    public void bindUuidsToLocalIds(final DataStoreEntityRef entityRef, final ImportBindingMap bindings,
            final BindingOptions options, final ServiceContext serviceContext, final List<Diagnostic> diagnostics) throws UnresolvedException {
        // This reads the reflective field filled during export, not getId.
        final String compositeUuid = getUuid(entityRef);
        if (StringUtils.isBlank(compositeUuid)) {
            return;
        }

        final int idx = compositeUuid.indexOf("@");
        if (idx == -1) {
            throw new IllegalStateException("The uuid of the data store entity must be a composite uuid with a \"@\" as "
                    + "separator: " + compositeUuid);
        }

        final String uuid = compositeUuid.substring(0, idx);
        final String dataStoreUuid = compositeUuid.substring(idx + 1);

        Binding<String, Long> binding = bindings.get(Type.DATA_STORE);

        // This is the store's local id, which is later replaced by its original version id.
        Long dataStoreId;
        if (options.isNullable()) {
            dataStoreId = binding.bind(dataStoreUuid);
        } else {
            dataStoreId = binding.bindNotNull(dataStoreUuid);
        }

        // A store that was allowed to stay unbound leaves the id untouched.
        if (dataStoreId == null) {
            return;
        }

        // Only an ImportDriver exposes dry-run state and package contents; any other binding map
        // always goes through the repository check.
        if (bindings instanceof ImportDriver) {
            final ImportDriver importDriver = (ImportDriver) bindings;
            // The store counts as part of the package if its uuid is still in the remaining set or
            // already among the transported entries.
            final boolean isDsInPackage = importDriver.getRemaining().get(Type.DATA_STORE).contains(dataStoreUuid)
                    || importDriver.getTransported().get(Type.DATA_STORE).containsKey(dataStoreUuid);

            // In a dry run with the store in the package, the id is built from the bound store id
            // with no repository lookup and no version rebasing.
            if (importDriver.isDryRun() && isDsInPackage) {
                entityRef.setId(uuid + "@" + dataStoreId);
                return;
            }
        }

        // A new repository is built on each call from the context's content and type services.
        final ContentService contentService = ServiceLocator.getContentService(serviceContext);
        final TypeService typeService = ServiceLocator.getTypeService(serviceContext);
        final DatatypeModelRepositoryProvider dtmRepoProvider = new DatatypeModelRepositoryProviderImpl(serviceContext);
        final DataStoreConfigRepository repo = new DataStoreConfigRepositoryContentImpl(contentService, typeService, (Provider) dtmRepoProvider);

        // If the entity is missing, UnresolvedDataStoreEntityException is thrown before setId, so
        // the reference keeps only its composite uuid.
        verifyEntityIsPresentInDataStore(uuid, dataStoreUuid, dataStoreId, repo);

        // The id is rebased onto the original version. If that lookup fails, the bound id is used
        // as is.
        dataStoreId = getOriginalVersionId(dataStoreId, contentService);

        entityRef.setId(uuid + "@" + dataStoreId);
    }

    private void verifyEntityIsPresentInDataStore(final String entityUuid, final String dataStoreUuid, final Long dataStoreId,
            final DataStoreConfigRepository repo) throws UnresolvedException {
        final PersistedDataStoreConfig dsc;
        try {
            // The check always reads the latest version. Any failure is wrapped as
            // IllegalStateException and so is not reported as unresolved.
            dsc = repo.getVersion(dataStoreId, PersistedDataStoreConfig.VERSION_NUMBER_LATEST);
        } catch (Exception e) {
            throw new IllegalStateException("Could not retrieve data store with id: " + dataStoreId, e);
        }

        final List<PersistedEntity> entities = dsc.getEntities();
        // Entities are matched by exact uuid equality. An empty entity list falls through to the
        // throw.
        for (PersistedEntity entity : entities) {
            if (entity.getUuid().equals(entityUuid)) {
                return;
            }
        }

        throw new UnresolvedDataStoreEntityException(entityUuid, dataStoreUuid, dataStoreId);
    }

    /**
     * Maps a version id to the id of its original version. On any exception it logs and returns
     * the input unchanged, so the import continues.
     */
    private Long getOriginalVersionId(Long dataStoreId, final ContentService contentService) {
        try {
            return contentService.getVersionId(dataStoreId, Content.VERSION_ORIGINAL);
        } catch (Exception e) {
            LOG.error("Could not retrieved original version id for data store [id=" + dataStoreId + "]", e);
            return dataStoreId;
        }
    }

    /**
     * Reads the private <code>compositeUuid</code> field of {@link DataStoreEntityRef} via reflection.
     *
     * @param ref
     * 
     * @return the composite uuid
     */
    public static String getUuid(DataStoreEntityRef ref) {
        return (String) ClassUtils.getDeclaredFieldValue(ref, COMPOSITE_UUID_FIELD_NAME);
    }

    /**
     * Changes the value of the private <code>compositeUuid</code> field of {@link DataStoreEntityRef} via reflection.
     * 
     * @param ref
     * @param uuid
     */
    public static void setUuid(final DataStoreEntityRef ref, final String uuid) {
        ClassUtils.setDeclaredField(ref, COMPOSITE_UUID_FIELD_NAME, uuid);
    }
}
