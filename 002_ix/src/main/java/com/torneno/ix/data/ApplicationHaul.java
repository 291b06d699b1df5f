/*
 * Carries one application and its role map through export and import. On export, populate loads
 * both, preferring the driver's haul data cache and falling back to the application service, and
 * records every associated object. Unless the driver only extracts references, populate then
 * resolves bindings, queues the bound objects for export, and trims the application's associated
 * objects, navigation items and actions to those that bound. bindIds, extractReferences and
 * findIds register references from the state populate leaves behind, while create and update write
 * the application and role map back through the application service.
 */
package com.torneno.ix.data;

import com.torneno.content.ContentData;
import com.torneno.ix.ExportDriver;
import com.torneno.ix.ExtractReferencesDriver;
import com.torneno.ix.GlobalIdMap;
import com.torneno.ix.Haul;
import com.torneno.ix.ImportDriver;
import com.torneno.ix.LocalIdMap;
import com.torneno.ix.Type;
import com.torneno.ix.TypedId;
import com.torneno.ix.binding.BinderFacade;
import com.torneno.ix.binding.BreadcrumbText;
import com.torneno.ix.binding.ExportBindingMap;
import com.torneno.ix.binding.GlobalBindingMap;
import com.torneno.ix.binding.ImportBindingMap;
import com.torneno.ix.binding.ObjectReference;
import com.torneno.ix.binding.ReferenceContext;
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
import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.type.util.DatatypeUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.namespace.QName;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * Only application and roleMap are listed in the element order; the nested application types are
 * registered so JAXB can bind them when reading or writing the application.
 */
@XmlRootElement
@XmlType(propOrder = {"application", "roleMap"})
@XmlSeeAlso({Application.AssociatedObjects.class, ApplicationNavigationItem.class, ApplicationAction.class})
public class ApplicationHaul extends Haul<Long, String> {

  private Application application;

  private ApplicationRoleMap roleMap;

  // Every associated object as first read from the application, before any binding filter;
  // extractReferences reports from this map.
  private GlobalIdMap allAssociatedObjects;

  // Local ids of associated objects that found a binding; bindIds binds these and populate adds
  // them to the driver's remaining work. Stays null when populate returns early for reference
  // extraction.
  private LocalIdMap validAssociatedObjects;

  // Associated objects with no binding, including deactivated datatypes; populate only reports
  // them in a diagnostic. Also null after the early return.
  private GlobalIdMap invalidAssociatedObjects;


  @Override
  @XmlTransient
  public LocaleString getName() {
    // Null until an application has been set, so callers must allow for a missing name.
    return application == null ? null : new LocaleString(application.getName());
  }

  @XmlElement
  @HasForeignKeys(breadcrumb = BreadcrumbText.SKIP)
  public Application getApplication() {
    return this.application;
  }

  public void setApplication(Application anApp) {
    this.application = anApp;
  }

  @XmlElement
  @HasForeignKeys(breadcrumb = BreadcrumbText.roleMap)
  public ApplicationRoleMap getRoleMap() {
    return this.roleMap;
  }

  public void setRoleMap(ApplicationRoleMap roleMap) {
    this.roleMap = roleMap;
  }


  @Override
  protected void populate(ServiceManager manager, ServiceContext sc, Long id, String uuid, ExportDriver driver) throws
      AppianException {
    ApplicationService as = ServiceLocator.getApplicationService(sc);
    // The cache is checked first; a hit whose content is null still falls through to the service
    // lookup below.
    ContentData cachedData = (ContentData) driver.getHaulDataCache().getObject(Type.APPLICATION, uuid);
    if (cachedData != null) {
      this.application = (Application) cachedData.getContent();
    }
    if (this.application == null) {
      this.application = as.getApplication(id);
    }

    // A cached role map is a generic ContentRoleMap, so it is wrapped; otherwise the service
    // supplies one by id.
    ContentRoleMap crm = (ContentRoleMap) driver.getHaulDataCache().getRoleMap(Type.APPLICATION, uuid);
    if (crm == null) {
      this.roleMap = as.getRoleMap(id);
    } else {
      this.roleMap = new ApplicationRoleMap(crm);
    }

    // allAssociatedObjects keeps this original map even after the application's map is replaced
    // further down.
    GlobalIdMap objectUuids = this.application.getAssociatedObjects().getGlobalIdMap();
    this.allAssociatedObjects = objectUuids;

    driver.getDiagnostics().addPackageDiagnostic(Type.APPLICATION, id, uuid, new Diagnostic(
        "App associated objects: " + objectUuids));

    // Reference extraction needs only allAssociatedObjects, so binding lookup and trimming are
    // skipped and the application is left unmodified.
    if (driver instanceof ExtractReferencesDriver) {
      return;
    }

    BinderFacade bf = new BinderFacade(sc);
    GlobalBindingMap gbm = bf.getBindingsForUuids(objectUuids);
    // Deactivated datatypes are dropped before computing unbound ids, so they are reported as
    // invalid and not exported.
    removeDeactivatedTypesFromBindings(sc, gbm);
    this.invalidAssociatedObjects = gbm.getIdsWithNoBinding(objectUuids);
    driver.getDiagnostics().addPackageDiagnostic(Type.APPLICATION, id, uuid, new Diagnostic(
        "Invalid associated objects: " + this.invalidAssociatedObjects));
    this.validAssociatedObjects = gbm.getLocalIdMap();
    driver.getDiagnostics().addPackageDiagnostic(Type.APPLICATION, id, uuid, new Diagnostic(
        "Adding valid associated objects to be exported: " + gbm));
    // Queues the bound objects so the driver exports them as well.
    driver.getRemaining().addAll(validAssociatedObjects);

    // Keep only the associated objects, navigation items and actions that could be bound
    objectUuids = gbm.getGlobalIdMap();
    Application.AssociatedObjects appAssociatedObjects = this.application.getAssociatedObjects();
    appAssociatedObjects.setGlobalIdMap(objectUuids);

    ApplicationNavigationItem[] navItems = this.application.getNavigationItems();
    // For example, a navigation item pointing at a page uuid missing from the bound map is
    // dropped, keeping the exported application consistent with what is exported alongside it.
    Set<String> validPageUuids = new HashSet<String>(objectUuids.get(Type.PORTAL_PAGE));
    List<ApplicationNavigationItem> validNavItemList = new ArrayList<ApplicationNavigationItem>();
    for (ApplicationNavigationItem navItem : navItems) {
      if (validPageUuids.contains(navItem.getPageUuid())) {
        validNavItemList.add(navItem);
      }
    }

    ApplicationNavigationItem[] validNavItems = validNavItemList.toArray(new ApplicationNavigationItem[0]);
    this.application.getApplicationNavigation().setNavigationItems(validNavItems);

    ApplicationAction[] actions = this.application.getActions();
    // Actions are filtered the same way, keeping only those whose process model uuid is among the
    // bound process models.
    Set<String> validProcessModelUuids = new HashSet<String>(objectUuids.get(Type.PROCESS_MODEL));
    List<ApplicationAction> validActionsList = new ArrayList<ApplicationAction>();
    for (ApplicationAction action : actions) {
      if (validProcessModelUuids.contains(action.getProcessModelUuid())) {
        validActionsList.add(action);
      }
    }

    ApplicationAction[] validActions = validActionsList.toArray(new ApplicationAction[0]);
    this.application.getApplicationActions().setActions(validActions);
  }

  // Fetches all bound datatypes in one service call, then removes from the datatype binding map
  // each entry keyed by the original QName of a deactivated type.
  private static void removeDeactivatedTypesFromBindings(ServiceContext sc, GlobalBindingMap gbm) {
    Map<QName, Long> boundDatatypesMap = gbm.get(Type.DATATYPE);
    TypeService ts = ServiceLocator.getTypeService(sc);
    Datatype[] boundDatatypes = ts.getTypes(boundDatatypesMap
        .values().toArray(new Long[]{}));
    for (Datatype boundDatatype : boundDatatypes) {
      if (DatatypeUtils.isDeactivated(boundDatatype)) {
        boundDatatypesMap
            .remove(DatatypeUtils.getOriginalQNameForDeactivatedType(boundDatatype));
      }
    }
  }

  @Override
  protected void bindIds(ServiceContext sc, Long id, String uuid, ExportBindingMap bindings, Diagnostics diagnostics)
      throws AppianException {
    // The superclass bindings run first; this adds the associated objects on top.
    super.bindIds(sc, id, uuid, bindings, diagnostics);
    TypedId<ApplicationHaul, Long, String> thisId = getTypedId(id, uuid);
    ReferenceContext md = ReferenceContext.refCtxBuilder(thisId).nullableAndOptional().breadcrumbs(BreadcrumbText
        .appAssociatedObjects).build();
    // Only bound objects are registered, and as nullable and optional, so an absent target does
    // not fail the export.
    bindings.bindReferences(this.validAssociatedObjects, md);
  }

  @Override
  protected void extractReferences(ServiceContext sc, Long id, String uuid, List<ObjectReference> references, Diagnostics diagnostics)
      throws AppianException {
    super.extractReferences(sc, id, uuid, references, diagnostics);
    TypedId<ApplicationHaul, Long, String> thisId = getTypedId(id, uuid);
    ReferenceContext md = ReferenceContext.refCtxBuilder(thisId).nullableAndOptional().breadcrumbs(BreadcrumbText
        .appAssociatedObjects).build();
    // Uses the unfiltered map, so references are listed even for objects that would not bind.
    references.addAll(ObjectReference.getListOfRefs(md, this.allAssociatedObjects));
  }

  @Override
  protected Long create(ServiceManager manager, ServiceContext sc, String uuid, ImportDriver driver) throws
      AppianException {
    ApplicationService as = ServiceLocator.getApplicationService(sc);
    // The uuid from the package is applied before create so the new application keeps its identity
    // across environments.
    this.application.setUuid(uuid);
    Long appId = as.create(this.application);
    if (this.roleMap != null) {
      String importerUsername = sc.getIdentity().getIdentity();
      // The importing user is added as an administrator before the role map is saved; with no role
      // map, no role map call is made at all.
      this.roleMap.getContentRoleMap().addAdministrators(new String[]{importerUsername});
      as.setRoleMap(appId, this.roleMap);
    }
    return appId;
  }

  @Override
  protected Long update(ServiceManager manager, ServiceContext sc, String uuid, Long id, ImportDriver driver) throws
      AppianException {
    ApplicationService as = ServiceLocator.getApplicationService(sc);
    // Id and uuid are set so save overwrites the existing application rather than creating one.
    this.application.setId(id);
    this.application.setUuid(uuid);
    as.save(this.application);
    // The role map is always written, so a missing one replaces existing roles with an empty map.
    as.setRoleMap(id, this.roleMap == null ? new ApplicationRoleMap() : this.roleMap);
    return id;
  }

  @Override
  protected void findIds(ServiceContext sc, String uuid, Long id, ImportBindingMap bindings, Diagnostics diagnostics)
      throws AppianException {
    super.findIds(sc, uuid, id, bindings, diagnostics);

    TypedId<ApplicationHaul, Long, String> thisId = getTypedId(id, uuid);
    ReferenceContext ctx = ReferenceContext.refCtxBuilder(thisId).nullableAndOptional().breadcrumbs(BreadcrumbText
        .appAssociatedObjects).build();
    // Reads the associated objects from the application itself, which on export were already
    // trimmed to the bound ones.
    bindings.bindReferences(this.application.getAssociatedObjects().getGlobalIdMap(), ctx);
  }

  @Override
  public String toString() {
    return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE).append("application", application).toString();
  }
}
