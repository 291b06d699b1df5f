/*
 * Exports and imports data store configurations together with a publish flag and role-based
 * access. Export prefers the configuration and role map held in the import/export data cache and
 * otherwise reads the repository's latest version and stored roles. Import writes the
 * configuration as a draft, applies roles, and records the intended publish state in the shared
 * cache. complete later turns the draft into a version only for stores recorded as published,
 * possibly updating the schema. A repository is built afresh from the service context on each
 * call.
 */
package com.torneno.ix.data;

import com.torneno.common.AppianVersion;
import com.torneno.content.ContentData;
import com.torneno.ix.ExportDriver;
import com.torneno.ix.Haul;
import com.torneno.ix.ImportDriver;
import com.torneno.ix.Type;
import com.torneno.ix.binding.BreadcrumbText;
import com.torneno.ix.refs.HasForeignKeys;
import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceManager;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suite.cfg.DeploymentConfiguration;
import com.torneno.suiteapi.common.LocaleString;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.content.ContentRole;
import com.torneno.suiteapi.content.ContentRoleMap;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.type.external.ValidationResult;
import com.torneno.type.external.config.DataStoreConfigRepository;
import com.torneno.type.external.config.PersistedDataStoreConfig;
import com.torneno.type.external.config.PersistedDataStoreConfigImpl;
import com.torneno.type.external.config.content.DataStoreConfigContent;
import com.torneno.type.external.config.content.DataStoreConfigRepositoryContentImpl;
import com.torneno.type.model.DatatypeModelRepositoryProvider;
import com.torneno.type.model.DatatypeModelRepositoryProviderImpl;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Sets;

import java.util.Set;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(propOrder = { "dataStore", "isPublished", "roleSet"})
public class DataStoreHaul extends Haul<Long, String> {
    // Packages at or below this version get explicit SQL name adapting switched on during import.
    final private static AppianVersion APPIAN_66_VERSION = AppianVersion.parseVersion("6.6.0.0");
    
    private PersistedDataStoreConfig dataStore;
    // True when the exported configuration was not a draft. On import it is written into the
    // shared publish state for complete to read.
    private boolean isPublished;
    // Null means no roles came with the package; create then falls back to the draft's roles and
    // update to an empty set.
    private Set<ContentRole> roleSet;
    
    @HasForeignKeys(breadcrumb = BreadcrumbText.SKIP)
    @XmlElement(type = PersistedDataStoreConfigImpl.class, required = true)
    public PersistedDataStoreConfig getDataStore() {
        return dataStore;
    }
    public void setDataStore(PersistedDataStoreConfig dataStore) {
        this.dataStore = dataStore;
    }
    
    public boolean getIsPublished() {
        return isPublished;
    }
    public void setIsPublished(boolean isPublished) {
        this.isPublished = isPublished;
    }
    
    @HasForeignKeys(breadcrumb = BreadcrumbText.roleMap)
    @XmlElementWrapper( name = "roleMap")
    @XmlElement(name="role")
    public Set<ContentRole> getRoleSet() {
        return roleSet;
    }
    public void setRoleSet(Set<ContentRole> roleSet) {
        this.roleSet = roleSet;
    }
    
    @Override
    @XmlTransient
    public LocaleString getName() {
        return dataStore == null ? null : new LocaleString(dataStore.getName());
    }
    
    @Override
    protected void populate(ServiceManager manager, ServiceContext sc, Long id, String uuid, ExportDriver driver) throws AppianException {
        DataStoreConfigRepository repository = getRepository(sc);
        DataStoreConfigContent dscContent = null;
        // Content cached for this uuid takes priority over the repository.
        ContentData contentData = (ContentData) driver.getHaulDataCache().getObject(Type.DATA_STORE, uuid);
        if (contentData != null) {
            dscContent = (DataStoreConfigContent) contentData.getContent();
        }
        if (dscContent != null) {
            dataStore = dscContent.getDataStoreConfig();
        } else {
            dataStore = repository.getVersion(id, PersistedDataStoreConfig.VERSION_NUMBER_LATEST);
        }

        // Published means the loaded configuration is not a draft.
        isPublished = !dataStore.isDraft();
     
        // Roles likewise prefer a cached role map, converted to a role set, over the repository's
        // stored roles for the id.
        ContentRoleMap roleMap = (ContentRoleMap) driver.getHaulDataCache().getRoleMap(Type.DATA_STORE, uuid);
        if(roleMap != null) {
            roleSet = repository.toRoleSet(roleMap);
        }
        else {
            roleSet = repository.getRoleSet(id);
        }
    }
    
    @Override
    protected Long createTemporary(ServiceManager manager, ServiceContext sc, String uuid, ImportDriver driver) throws AppianException {
        // Caches the configuration itself rather than this haul, then lets the base implementation
        // supply the result.
        driver.getHaulDataCache().putObject(Type.DATA_STORE, uuid, dataStore);
        return super.createTemporary(manager, sc, uuid, driver);
    }
    
    @Override
    protected Long create(ServiceManager manager, ServiceContext sc, String uuid, ImportDriver driver) throws AppianException {
        // Note that draft is published on completion
        DataStoreConfigRepository repository = getRepository(sc);
        dataStore.setUuid(uuid);
        // Legacy adapting must be set before the draft is written so the stored draft carries it.
        fixJpaBehaviorForLegacyStores(uuid, driver);
        Long dataStoreDraftId = repository.createDraft(dataStore);
        if(roleSet != null) {
            repository.setRoleSet(dataStoreDraftId, roleSet);
        }
        else {
            // Without packaged roles, the role set the repository holds for the new draft is
            // edited and written back in place of a packaged one.
            Set<ContentRole> createdRoleSet = repository.getRoleSet(dataStoreDraftId);
            
            // Remove current user from the administrators role.
            for(ContentRole role : createdRoleSet) {
                if("administrators".equals(role.getName())) {
                    role.getUsernames().remove(sc.getIdentity().getIdentity());
                }
            }
            repository.setRoleSet(dataStoreDraftId, createdRoleSet);
        }
        // Records the publish flag under the uuid, where complete reads it to decide whether to
        // version the draft.
        cacheImportData(uuid, driver);
        
        return dataStoreDraftId;
    }
    
    /**
     * <p>Update draft.</p>
     */
    @Override
    protected Long update(ServiceManager manager, ServiceContext sc, String uuid, Long id, ImportDriver driver) throws AppianException {
        // Note that draft is published on completion
        DataStoreConfigRepository repository = getRepository(sc);
        dataStore.setId(id);
        dataStore.setUuid(uuid);
        fixJpaBehaviorForLegacyStores(uuid, driver);
        repository.updateDraft(dataStore);
        // Passing an empty set when no roles were packaged clears any roles the existing store
        // had.
        repository.setRoleSet(id, roleSet == null ? Sets.<ContentRole>newHashSet() : roleSet);
        cacheImportData(uuid, driver);
        return id;
    }

    private void fixJpaBehaviorForLegacyStores(String uuid, ImportDriver driver) {
        AppianVersion packageAppianVersion = driver.getObjectIxVersion(Type.DATA_STORE, uuid);
        if (null == packageAppianVersion ||
            packageAppianVersion.compareTo(APPIAN_66_VERSION) <= 0) {
                dataStore.setAdaptingExplicitSqlNames(true);
        }
    }

    @Override
    protected void complete(ServiceManager manager, ServiceContext sc, String uuid, Long id, ImportDriver driver) throws AppianException {
        // Reads the flag cached during create or update, not this haul's field.
        boolean isPublished = driver.getHaulDataCache().getPublishState().isPublished(uuid);
        if(isPublished) {
            DataStoreConfigRepository repository = getRepository(sc);
            PersistedDataStoreConfig dsc = repository.getDraft(id);
            // A schema update needs both the store's own auto-update setting and the
            // deployment-wide setting. Even then it happens only when validation fails: a valid
            // draft is versioned with no schema change, while an invalid one is versioned with
            // updateSchema true and logged to diagnostics.
            if (dsc.isAutoUpdateSchema() && isAutoUpdateEnabledInAdminConsole()) {
                ValidationResult validationResult = repository.validate(dsc);
                boolean updateSchema = !validationResult.isValid();
                repository.createVersion(dsc, updateSchema);
                if (updateSchema) {
                    driver.getDiagnostics().addPackageSchemaUpdate(uuid, id);
                }
            } else {
                // Otherwise the draft is versioned without touching the schema.
                repository.createVersion(dsc, false);
            }
        }
    }
        
    // TEMPORARY OBJECT RELATED METHODS
    
    /**
     * <p>Caches the data store as the temporary object.</p>
     */
    @Override
    protected Long updateTemporary(ServiceManager manager, ServiceContext sc, String uuid, Long id, ImportDriver driver) throws AppianException {
        // The id is stamped on before caching so later lookups see the existing store's id.
        dataStore.setId(id);
        driver.getHaulDataCache().putObject(Type.DATA_STORE, uuid, dataStore);
        return id;
    }
        
    @Override 
    protected void updateIncompleteTemporary(ServiceManager manager, ServiceContext sc, String uuid, Long id, ImportDriver driver) throws AppianException {
        // Same caching as updateTemporary, with no id to return.
        dataStore.setId(id);
        driver.getHaulDataCache().putObject(Type.DATA_STORE, uuid, dataStore);
    }

    private boolean isAutoUpdateEnabledInAdminConsole() {
        // The deployment setting is read fresh on each call.
        DeploymentConfiguration deploymentConfiguration = (DeploymentConfiguration) ConfigurationFactory.getConfiguration(DeploymentConfiguration.class);
        return deploymentConfiguration.isAutoUpdateSchemasEnabled();
    }

    // NON-OVERRIDEN
    
    void cacheImportData(String uuid, ImportDriver driver) {
        PublishState ps = driver.getHaulDataCache().getPublishState();
        ps.setPublished(uuid, isPublished);
    }    
    
    @VisibleForTesting
    DataStoreConfigRepository getRepository(ServiceContext sc) {
        // Each call builds a new repository bound to the caller's service context and content
        // service.
        ContentService cs = ServiceLocator.getContentService(sc);
        DatatypeModelRepositoryProvider dtmRepoProvider = new DatatypeModelRepositoryProviderImpl(sc);
        
        return new DataStoreConfigRepositoryContentImpl(cs, dtmRepoProvider);
    }
}
