/*
 * Carries a UI container and its role permissions through export and import. On export, populate
 * fills the uiContainer and roleSet fields, taking cached objects from the export driver when
 * present and otherwise loading them from the subclass's service. It then clears the container's
 * id and audit info. On import, create or update writes those two fields back through the same
 * service. Subclasses supply the service, the type and the field accessors.
 */
package com.torneno.ix.data;

import com.torneno.common.service.EntityService;
import com.torneno.ix.ExportDriver;
import com.torneno.ix.Haul;
import com.torneno.ix.ImportDriver;
import com.torneno.ix.Type;
import com.torneno.ix.binding.ExportBindingMap;
import com.torneno.ix.binding.ImportBindingMap;
import com.torneno.ix.diagnostics.Diagnostics;
import com.torneno.security.acl.RoleMap;
import com.torneno.security.acl.Roles;
import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceManager;
import com.torneno.suiteapi.common.LocaleString;
import com.torneno.suiteapi.common.Role;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.uicontainer.UiContainer;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.google.common.collect.Sets;

import java.util.Set;

import javax.xml.bind.annotation.XmlTransient;

public abstract class AbstractUiContainerHaul<S extends EntityService<UiContainer,Long>> extends Haul<Long,String>{
	
	/**
	 * Set by populate or setUiContainer; create and update dereference it, so it must be set
	 * before either is called.
	 */
	protected UiContainer uiContainer;
	
	/**
	 * A null set is meaningful: create then strips the importer from the admin role, while update
	 * treats it as an empty set.
	 */
	protected Set<Role> roleSet;
	
	@XmlTransient
	public abstract UiContainer getUiContainer();
	public abstract void setUiContainer(UiContainer uiContainer);
	
	@XmlTransient
	public abstract Set<Role> getRoleSet();
	public abstract void setRoleSet(Set<Role> roleSet);

	abstract S getService();
	
	@SuppressWarnings("unchecked")
	@Override
	public LocaleString getName() {
		// Yields null instead of a name until a container has been populated or set.
		return uiContainer==null ? null : new LocaleString(uiContainer.getName());
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void populate(ServiceManager sm, ServiceContext sc, Long id, String uuid, ExportDriver exportDriver)
			throws AppianException {
		// The driver's cache is checked first, and only a miss triggers a service load by id.
		uiContainer = (UiContainer) exportDriver.getHaulDataCache().getObject(getType(),uuid);
		if(uiContainer==null){
		 uiContainer = getService().get(id);
		}
		// The exported container carries no local id or audit record; update restores the target's
		// id before saving.
		uiContainer.setId(null);
		uiContainer.setAuditInfo(null);
		 
		// Roles follow the same order: cached role map first, then the service's map for this id.
		RoleMap roleMap = (RoleMap) exportDriver.getHaulDataCache().getRoleMap(getType(),uuid);
		if (roleMap == null){
			roleSet = RoleUtils.toRoleSet(getService().getRoleMap(id));
		} else {
			roleSet = RoleUtils.toRoleSet(roleMap);			
		}
		
	}
	
	protected abstract <H extends AbstractUiContainerHaul<S>> Type<H,Long,String> getType();
	
	@Override
	protected Long create(ServiceManager sm, ServiceContext sc, String uuid, ImportDriver importDriver) 
		throws AppianException {
		S svc = getService();
		uiContainer.setUuid(uuid);
		// The role map can only be written once create has returned the new id.
		Long dmId = svc.create(uiContainer);
		if (roleSet != null) {
			svc.setRoleMap(dmId, RoleUtils.toRoleMap(roleSet));
		} else {
			//If the roleSet is not set, the importing user is removed
			//from the admin list of the created object
			RoleMap roleMap = svc.getRoleMap(dmId);
			
			// Only the caller's identity from the service context is removed, and only from
			// REPORT_ADMIN; every other entry in the new object's default map is kept.
			String userName = sc.getIdentity().getIdentity();
			RoleMap updatedRoleMap = RoleMap.builder(roleMap)
				.removeUser(Roles.REPORT_ADMIN, userName)
				.build();
			
			svc.setRoleMap(dmId, updatedRoleMap);
		}
		
        return dmId;
	}

	@Override
	protected Long update(ServiceManager sm, ServiceContext sc, String uuid, Long id,
			ImportDriver importDriver) throws AppianException {
		 // The target's id replaces the one cleared during export, so the service updates the
		 // existing record.
		 uiContainer.setId(id);
        uiContainer.setUuid(uuid);
        S svc = getService();
        svc.update(uiContainer);
        // Unlike create, a null roleSet here overwrites the existing role map with one built from
        // no roles.
        svc.setRoleMap(id, RoleUtils.toRoleMap(roleSet == null ? Sets.<Role>newHashSet() : roleSet));
        return id;
	}
	

	@Override
	public String toString() {
		return Objects.toStringHelper(this)
			.add("uiContainer" , uiContainer)
			.toString();
	}

	@VisibleForTesting
	@Override
	protected void findIds(ServiceContext sc, String ixId, Long id, ImportBindingMap binding,
			Diagnostics diagnostics) throws AppianException {
		// Only delegates to the superclass.
		super.findIds(sc, ixId, id, binding, diagnostics);
		
		
	}

	@VisibleForTesting
	@Override
	protected void bindIds(ServiceContext sc, Long id, String ixId, ExportBindingMap binding,
			Diagnostics diagnostics) throws AppianException {
		super.bindIds(sc, id, ixId, binding, diagnostics);
		
	}
	
	
}
