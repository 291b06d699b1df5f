/*
 * Carries one ui container and its role set through export and import, serialized as
 * "tempoReportHaul" with a "tempoReport" element and a "roleMap" wrapper of "role" elements. On
 * export, populate loads the container by id, clears its id and audit info, and turns the service
 * role map into a set. On import, create or update writes the container back under the given uuid.
 * They handle roles differently: create replaces the role map, or, when no roles were carried,
 * drops the importing user from REPORT_ADMIN; update merges the imported roles into the existing
 * ones. Both rely on uiContainer being set first.
 */
package com.torneno.ix.data;

import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.ix.ExportDriver;
import com.torneno.ix.Haul;
import com.torneno.ix.ImportDriver;
import com.torneno.ix.binding.BreadcrumbText;
import com.torneno.ix.binding.ExportBindingMap;
import com.torneno.ix.binding.ImportBindingMap;
import com.torneno.ix.diagnostics.Diagnostics;
import com.torneno.ix.refs.HasForeignKeys;
import com.torneno.security.acl.RoleMap;
import com.torneno.security.acl.Roles;
import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceManager;
import com.torneno.suiteapi.common.LocaleString;
import com.torneno.suiteapi.common.Role;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.uicontainer.UiContainer;
import com.torneno.uicontainer.service.UiContainerService;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;

import java.util.Set;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.springframework.context.ApplicationContext;

@XmlRootElement(name = "tempoReportHaul")
@XmlType(propOrder = { "uiContainer", "roleSet" })
public class UiContainerHaul extends Haul<Long, String> {
    // Set by populate on export or by XML unmarshalling on import; create and update dereference
    // it without a null check.
    private UiContainer uiContainer;
    // Null means no roles were carried, which create and update treat differently from an empty
    // set.
    private Set<Role> roleSet;

    @XmlElement(name = "tempoReport")
    @HasForeignKeys(breadcrumb = BreadcrumbText.uiContainer)
    public UiContainer getUiContainer() {
        return uiContainer;
    }

    @HasForeignKeys(breadcrumb = BreadcrumbText.roleMap)
    @XmlElementWrapper(name = "roleMap")
    @XmlElement(name = "role")
    public Set<Role> getRoleSet() {
        return roleSet;
    }

    public void setRoleSet(Set<Role> roleSet) {
        this.roleSet = roleSet;
    }

    // Package-visible so tests can replace it; it looks up the bean on each call.
    @VisibleForTesting
    UiContainerService getService() {
        ApplicationContext springCtx = ApplicationContextHolder.getApplicationContext();
        UiContainerService uics = (UiContainerService) springCtx.getBean(UiContainerService.class);
        return uics;
    }

    public void setUiContainer(UiContainer uiContainer) {
        this.uiContainer = uiContainer;
    }

    @Override
    public LocaleString getName() {
        return uiContainer == null ? null : new LocaleString(uiContainer.getName());
    }

    @Override
    protected void populate(ServiceManager manager, ServiceContext sc, Long id, String uuid, ExportDriver driver)
            throws AppianException {
        UiContainerService service = getService();
        uiContainer = (UiContainer) service.get(id);
        // Clears the local id and audit info so neither is written into the export; update later
        // sets the id of the target container.
        uiContainer.setId(null);
        uiContainer.setAuditInfo(null);
        roleSet = RoleUtils.toRoleSet(service.getRoleMap(id));
    }

    @Override
    protected Long create(ServiceManager manager, ServiceContext sc, String uuid, ImportDriver driver)
            throws AppianException {
        UiContainerService service = getService();

        // The import uuid replaces any uuid on the container, and the id returned by create is
        // cast to Long.
        uiContainer.setUuid(uuid);
        Long uiContainerId = (Long) service.create(uiContainer);
        // With imported roles, the new container's role map is replaced outright. Otherwise, the
        // service's default map is kept, minus the importing identity's user name under
        // REPORT_ADMIN.
        if (this.roleSet != null) {
            service.setRoleMap(uiContainerId, RoleUtils.toRoleMap(roleSet));
        } else {
            RoleMap roleMap = service.getRoleMap(uiContainerId);
            String un = sc.getIdentity().getIdentity();
            RoleMap updatedRoleMap = RoleMap.builder(roleMap).removeUser(Roles.REPORT_ADMIN, un).build();
            service.setRoleMap(uiContainerId, updatedRoleMap);
        }

        return uiContainerId;
    }

    @Override
    protected Long update(ServiceManager manager, ServiceContext sc, String uuid, Long id, ImportDriver driver)
            throws AppianException {
        // Points the container at the existing target id and the import uuid before the service
        // update.
        uiContainer.setId(id);
        uiContainer.setUuid(uuid);

        UiContainerService service = getService();

        service.update(uiContainer);
        // Imported roles are merged with the existing set rather than replacing it; a null role
        // set leaves the existing role map unchanged.
        if (this.roleSet != null) {
            Set<Role> existingRoleSet = RoleUtils.toRoleSet(service.getRoleMap(id));
            service.setRoleMap(id, RoleUtils.toRoleMap(RoleUtils.merge(existingRoleSet, roleSet)));
        }
        return id;
    }

    @Override
    public String toString() {
        // Only the container is printed; roleSet is left out.
        return Objects.toStringHelper(this).add("uiContainer", uiContainer).toString();
    }

    @Override
    @VisibleForTesting
    protected void findIds(ServiceContext sc, String uuid, Long id, ImportBindingMap bindings, Diagnostics diagnostics)
            throws AppianException {
        // Behavior is entirely Haul's; the override only exposes the method for tests, as does
        // bindIds below.
        super.findIds(sc, uuid, id, bindings, diagnostics);
    }

    @Override
    @VisibleForTesting
    protected void bindIds(ServiceContext sc, Long id, String uuid, ExportBindingMap bindings, Diagnostics diagnostics)
            throws AppianException {
        super.bindIds(sc, id, uuid, bindings, diagnostics);
    }
}
