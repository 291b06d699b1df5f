/*
 * Wraps an application and its role map for export and import. On export, populate loads both and
 * binds the application's associated object uuids against the live system. It queues the objects
 * that resolve on the driver for export and trims navigation items and actions whose page or
 * process model did not resolve. bindIds then binds the local ids that populate stored, so
 * populate must run first. On import, findIds binds the imported associated objects. create
 * inserts the application and adds the importer to its role map, while update saves over an
 * existing id and merges roles into the stored map.
 */
package com.torneno.ix.data;

import com.torneno.ix.ExportDriver;
import com.torneno.ix.GlobalIdMap;
import com.torneno.ix.Haul;
import com.torneno.ix.ImportDriver;
import com.torneno.ix.LocalIdMap;
import com.torneno.ix.Type;
import com.torneno.ix.binding.ExportBindingMap;
import com.torneno.ix.binding.GlobalBindingMap;
import com.torneno.ix.binding.ImportBinderMap;
import com.torneno.ix.binding.ImportBindingMap;
import com.torneno.ix.diagnostics.Diagnostic;
import com.torneno.ix.diagnostics.Diagnostics;
import com.torneno.ix.refs.HasForeignKeys;
import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceManager;
import com.torneno.suiteapi.applications.Application;
import com.torneno.suiteapi.applications.ApplicationAction;
import com.torneno.suiteapi.applications.ApplicationNavigationItem;
import com.torneno.suiteapi.applications.ApplicationRoleMap;
import com.torneno.suiteapi.applications.ApplicationService;
import com.torneno.suiteapi.common.LocaleString;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.content.ContentRoleMap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

@XmlRootElement
@XmlType(propOrder = {
    "application",
    "roleMap",
})
public class ApplicationHaul extends Haul<Long, String>
{
    private Application application;
    private ApplicationRoleMap roleMap;
    // Local ids of the associated objects that bound during populate. It has no getter, so it is
    // not marshalled and stays null on an imported haul; only the export path reads it.
    private LocalIdMap validAssociatedObjects;

    @Override
    public LocaleString getName() {
        // Null until an application has been loaded by populate or unmarshalled.
        return application == null ? null : new LocaleString(application.getName());
    }

    @XmlElement
    @HasForeignKeys
    public Application getApplication()
    {
        return application;
    }

    public void setApplication(Application anApp)
    {
        application = anApp;
    }

    @XmlElement
    @HasForeignKeys
    public ApplicationRoleMap getRoleMap()
    {
        return roleMap;
    }

    public void setRoleMap(ApplicationRoleMap roleMap)
    {
        this.roleMap = roleMap;
    }

    @Override
    protected void populate(ServiceManager manager, ServiceContext sc, Long id, String uuid, ExportDriver driver) throws AppianException
    {
        ApplicationService as = ServiceLocator.getApplicationService(sc);
        application = as.getApplication(id);
        roleMap = as.getRoleMap(id);

        GlobalIdMap objectUuids = application.getAssociatedObjects().getGlobalIdMap();
        driver.getDiagnostics().add(Type.APPLICATION, id, uuid, new Diagnostic("App associated objects: " + objectUuids));

        // bind the objects -> This way we only export objects that exist
        ImportBinderMap ibm = new ImportBinderMap(manager, sc);
        // Only uuids that resolve end up bound. getUnboundIds returns the rest, which are just
        // logged, not raised. For example, if three page uuids are listed and one page no longer
        // exists, two bind and the third appears in the invalid-objects diagnostic.
        GlobalBindingMap gbm = ibm.bind(objectUuids);
        GlobalIdMap invalidObjectUuids = gbm.getUnboundIds(objectUuids);
        driver.getDiagnostics().add(Type.APPLICATION, id, uuid, new Diagnostic("Invalid associated objects: " + invalidObjectUuids));

        // Add all the bound objects (ids) that need to be exported
        driver.getDiagnostics().add(Type.APPLICATION, id, uuid, new Diagnostic("Adding valid associated objects to be exported: " + gbm));        
        validAssociatedObjects = gbm.getLocalIdMap();
        // Putting the bound local ids in the driver's remaining set makes the exporter package
        // those objects alongside this application.
        driver.getRemaining().addAll(validAssociatedObjects);

        // update the Application to reflect only the objects that will be exported
        objectUuids = gbm.getGlobalIdMap();
        Application.AssociatedObjects appAssociatedObjects = application.getAssociatedObjects();
        // Replacing the application's id map with the bound map means the exported XML lists only
        // objects that exist, and the filters below use this same map.
        appAssociatedObjects.setGlobalIdMap(objectUuids);


        // filter out the invalid pages from the navigation items before they
        // get exported.
        ApplicationNavigationItem[] navItems = application.getNavigationItems();

        if (navItems != null)
        {
        	// A navigation item is kept only when its page uuid is among the bound portal pages; a
        	// hash set gives a constant-time lookup per item.
        	Set<String> validPageUuids = new HashSet<String>(objectUuids.get(Type.PORTAL_PAGE));
        	List<ApplicationNavigationItem> validNavItemList = new ArrayList<ApplicationNavigationItem>();
                  
            for (ApplicationNavigationItem navItem : navItems)
            {
            	if (validPageUuids.contains(navItem.getPageUuid()))
            	{
            	    validNavItemList.add(navItem);	
            	}
            }
            
            ApplicationNavigationItem[] validNavItems = validNavItemList.toArray(new ApplicationNavigationItem[0]);
            Application.ApplicationNavigation appNav = application.getApplicationNavigation();
            // The filtered array is written back through the navigation holder, so the application
            // that gets marshalled carries only the kept items.
            appNav.setNavigationItems(validNavItems);
        }        
      
        ApplicationAction[] actions = application.getActions();

        if (actions != null)
        {
        	// Actions are filtered in the same way, keyed by the process model uuid each action
        	// points at.
        	Set<String> validProcessModelUuids = new HashSet<String>(objectUuids.get(Type.PROCESS_MODEL));
        	List<ApplicationAction> validActionsList = new ArrayList<ApplicationAction>();
                  
            for (ApplicationAction action : actions)
            {
            	if (validProcessModelUuids.contains(action.getProcessModelUuid()))
            	{
            	    validActionsList.add(action);
            	}
            }
            
            ApplicationAction[] validActions = validActionsList.toArray(new ApplicationAction[0]);
            Application.ApplicationActions appNav = application.getApplicationActions();
            appNav.setActions(validActions);
        }
    }

    @Override
    protected void bindIds(ServiceContext sc, Long id, String uuid, ExportBindingMap bindings,
            Diagnostics diagnostics) throws AppianException
    {
        super.bindIds(sc, id, uuid, bindings, diagnostics);
        // Runs after the base bindings and depends on validAssociatedObjects having been set by
        // populate in the same export.
        bindings.bind(validAssociatedObjects);
    }

    @Override
    protected Long create(ServiceManager manager, ServiceContext sc, String uuid, ImportDriver driver) throws AppianException
    {
        ApplicationService as = ServiceLocator.getApplicationService(sc);
        application.setUuid(uuid);
        // The new id is needed before the role map can be stored against it.
        Long appId = as.create(application);
        if (roleMap != null)
        {
            // make the importer an administrator of the application
            String importerUsername = sc.getIdentity().getIdentity();
            // The username is the current service-context identity, added to the incoming role
            // map's administrators before that map is saved for the new id.
            roleMap.getContentRoleMap().addAdministrators(new String[] {importerUsername});
            as.setRoleMap(appId, roleMap);
        }
        return appId;
    }

    @Override
    protected Long update(ServiceManager manager, ServiceContext sc, String uuid, Long id, ImportDriver driver) throws AppianException
    {
        ApplicationService as = ServiceLocator.getApplicationService(sc);
        application.setId(id);
        application.setUuid(uuid);
        // The unmarshalled application gets the target id and uuid so that save overwrites the
        // existing record rather than adding one.
        as.save(application);

        if (roleMap != null)
        {
            // Get existing role map, merge in incoming role map and save
            ApplicationRoleMap existingRoleMap = as.getRoleMap(id);

            ContentRoleMap existingContentRoleMap = existingRoleMap.getContentRoleMap();
            ContentRoleMap contentRoleMapToMerge = roleMap.getContentRoleMap();

            // Members already on the stored map are kept, and the stored map object is what gets
            // saved. Unlike create, the importer is not added as an administrator here.
            existingContentRoleMap.mergeWith(contentRoleMapToMerge);

            as.setRoleMap(id, existingRoleMap);
        }
        return id;
    }

    @Override
    protected void findIds(ServiceContext sc, String uuid, Long id, ImportBindingMap bindings,
            Diagnostics diagnostics) throws AppianException
    {
        super.findIds(sc, uuid, id, bindings, diagnostics);
        // Binds the global ids listed in the imported application. No filtering is needed here,
        // because export already reduced that list to objects that bound.
        bindings.bind(application.getAssociatedObjects().getGlobalIdMap());
    }

    @Override
    public String toString() {
        // Only the application is included; the role map is left out of the text.
        return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE).
            append("application", application).
            toString();
    }

}
