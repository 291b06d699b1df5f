package com.torneno.ix.data;

import com.torneno.ix.ExportDriver;
import com.torneno.ix.Haul;
import com.torneno.ix.ImportDriver;
import com.torneno.ix.refs.HasForeignKeys;
import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceManager;
import com.torneno.suiteapi.common.LocaleString;
import com.torneno.suiteapi.common.Provider;
import com.torneno.suiteapi.common.Role;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.type.external.config.DataStoreConfigRepository;
import com.torneno.type.external.config.PersistedDataStoreConfig;
import com.torneno.type.external.config.PersistedDataStoreConfigImpl;
import com.torneno.type.external.config.content.DataStoreConfigRepositoryContentImpl;
import com.torneno.type.model.DatatypeModelRepositoryProvider;
import com.torneno.type.model.DatatypeModelRepositoryProviderImpl;

import java.util.Set;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.osgi.framework.Version;

/**
 * A Haul for data stores.
 */
@XmlRootElement
@XmlType(propOrder = {
    "dataStore",
    "isPublished",
    "roleSet"
})
public class DataStoreHaul extends Haul<Long, String> {

    // Packages at or below this version count as legacy in fixJpaBehaviorForLegacyStores.
    private static Version APPIAN_66_VERSION = Version.parseVersion("6.6.0.0");
   
    private PersistedDataStoreConfig dataStore; 
    // Marshalled through getIsPublished and read by complete on import to decide whether the draft
    // becomes a version.
    private boolean isPublished;
    private Set<Role> roleSet;
    
    @HasForeignKeys
    @XmlElement(type=PersistedDataStoreConfigImpl.class, required = true)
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

    @HasForeignKeys
    @XmlElementWrapper(name="roleMap")
    @XmlElement(name="role")
    public Set<Role> getRoleSet() {
        return roleSet;
    }

    public void setRoleSet(Set<Role> roleSet) {
        this.roleSet = roleSet;
    }
    
    @Override
    public LocaleString getName()
    {
        return dataStore == null ? null : new LocaleString(dataStore.getName());
    }

    @Override
    protected void populate(ServiceManager manager, ServiceContext sc, Long id, String uuid,
            ExportDriver driver) throws AppianException
    {
        DataStoreConfigRepository repository = getRepository(sc);
        dataStore = repository.getVersion(id, PersistedDataStoreConfig.VERSION_NUMBER_LATEST);
        roleSet = repository.getRoleSet(id);
        // Published means that the latest version is not a draft.
        this.isPublished = !dataStore.isDraft();
    }

    @Override
    protected Long create(ServiceManager manager, ServiceContext sc, String uuid, ImportDriver driver) throws AppianException
    {
        DataStoreConfigRepository repository = getRepository(sc);
        dataStore.setUuid(uuid);
        fixJpaBehaviorForLegacyStores(driver);
        // The returned draft id is used to store the roles and is also the id this method returns.
        Long dataStoreDraftId = repository.createDraft(dataStore);

        if (roleSet != null)
        {
            repository.setRoleSet(dataStoreDraftId, roleSet);
        }
        else
        {
            // Remove the importer from the administrators role of the new data store
            Set<Role> createdRoleSet = repository.getRoleSet(dataStoreDraftId);
            for (Role role : createdRoleSet)
            {
                // The role name must equal "administrators" exactly; every other role is saved
                // back unchanged with the whole set below.
                if ("administrators".equals(role.getName()))
                {
                    role.getUsernames().remove(sc.getIdentity().getIdentity());
                }
            }
            repository.setRoleSet(dataStoreDraftId, createdRoleSet);
        }
        return dataStoreDraftId;
    }

    @Override
    protected Long update(ServiceManager manager, ServiceContext sc, String uuid, Long id, ImportDriver driver) throws AppianException
    {
        DataStoreConfigRepository repository = getRepository(sc);
        dataStore.setId(id);
        dataStore.setUuid(uuid);
        fixJpaBehaviorForLegacyStores(driver);
        repository.updateDraft(dataStore);
        
        if (roleSet != null)
        {            
            // Roles are merged rather than replaced, so members already on the existing store are
            // kept.
            repository.mergeRoleSet(id, roleSet);
        }
        return id;
    }
    
    /**
     * Sets adaptingExplicitSqlNames on the data store when the package was exported
     * from Appian 6.6 or earlier, or its version is unknown.
     * @param driver
     */
    private void fixJpaBehaviorForLegacyStores(ImportDriver driver) {
        Version packageAppianVersion = driver.getObjectIxVersion();
        if (null == packageAppianVersion || packageAppianVersion.compareTo(APPIAN_66_VERSION) <= 0) {
            dataStore.setAdaptingExplicitSqlNames(true);
        }
    }
    
    @Override
    protected void complete(ServiceManager manager, ServiceContext sc, String uuid,
            Long id, ImportDriver driver) throws AppianException {
        if (isPublished) {
            DataStoreConfigRepository repository = getRepository(sc);
            // Fetches the draft that create or update saved and makes a version from it. A store
            // that was not published stays a draft only.
            repository.createVersion(repository.getDraft(id));
        }
    }

    // Builds a new repository on every call, with nothing cached. It combines the content service,
    // the type service and a datatype model provider bound to the same context.
    static DataStoreConfigRepository getRepository(ServiceContext sc)
    {
        ContentService cs = ServiceLocator.getContentService(sc);
        TypeService ts = ServiceLocator.getTypeService(sc);
        DatatypeModelRepositoryProvider dtmRepoProvider = new DatatypeModelRepositoryProviderImpl(sc);
        return new DataStoreConfigRepositoryContentImpl(cs, ts, (Provider) dtmRepoProvider);
    }
}
