/*
 * Carries a process model folder and its role map between export and import. populate takes both
 * from the driver's haul data cache by uuid and fetches from the design service by id only when
 * the cache has nothing. create and update first set the folder's type from its parent through
 * getType, then write the folder and apply its security.
 */
package com.torneno.ix.data;

import com.torneno.ix.ExportDriver;
import com.torneno.ix.Haul;
import com.torneno.ix.ImportDriver;
import com.torneno.ix.Type;
import com.torneno.ix.binding.BreadcrumbText;
import com.torneno.ix.refs.HasForeignKeys;
import com.torneno.ix.xml.adapters.RoleMapAdapter;
import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceManager;
import com.torneno.suiteapi.common.LocaleString;
import com.torneno.suiteapi.common.RoleMap;
import com.torneno.suiteapi.common.Security;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.exceptions.InvalidFolderException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.process.ProcessDesignService;
import com.torneno.suiteapi.process.ProcessModelFolder;
import com.torneno.suiteapi.process.ProcessRoleMap;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

@XmlRootElement
@XmlType (propOrder={"processModelFolder", "roleMap"})
public class ProcessModelFolderHaul extends Haul<Long, String> {

	// Read and changed by create and update (uuid, type and, for update, id), so it must be set
	// first.
	private ProcessModelFolder processModelFolder;
	private ProcessRoleMap roleMap;
	
	@XmlTransient
	@Override
	public LocaleString getName() {
		return processModelFolder == null ? null :
	         new LocaleString(processModelFolder.getName());
	}

	@XmlElement
	@HasForeignKeys(breadcrumb=BreadcrumbText.SKIP)
	public ProcessModelFolder getProcessModelFolder() {
		return processModelFolder;
	}

	public void setProcessModelFolder(ProcessModelFolder pmFolder) {
		this.processModelFolder = pmFolder;
	}

	@XmlElement
	@XmlJavaTypeAdapter(RoleMapAdapter.class)
	@HasForeignKeys(breadcrumb=BreadcrumbText.roleMap)
	public RoleMap getRoleMap() {
		return roleMap;
	}
	
	public void setRoleMap(RoleMap roleMap) {
		if (roleMap == null) {
			this.roleMap = null;
		} else {
			// Any RoleMap is copied into a ProcessRoleMap so the field keeps the type the design
			// service's Security expects; null stays null.
			this.roleMap = new ProcessRoleMap(roleMap);
		}
	}
	
	@Override
	protected void populate(ServiceManager manager, ServiceContext sc, Long id, String uuid, ExportDriver driver) throws AppianException {
		ProcessDesignService pds = ServiceLocator.getProcessDesignService(sc);
		
		// The cached copy wins, and the service is called only on a cache miss.
		processModelFolder = (ProcessModelFolder) driver.getHaulDataCache().getObject(Type.PROCESS_MODEL_FOLDER, uuid);
		if (processModelFolder == null) {
		  processModelFolder = pds.getFolder(id);
		}
		// The role map follows the same cache-first rule, falling back to the native role map
		// inside the folder's Security.
		roleMap = (ProcessRoleMap) driver.getHaulDataCache().getRoleMap(Type.PROCESS_MODEL_FOLDER, uuid);
		if (roleMap == null) {
		  Security security = pds.getSecurityForFolder(id);
		  roleMap = (ProcessRoleMap) security.getNative();
		}
	}
	
	@Override
	protected Long create(ServiceManager manager, ServiceContext sc, String uuid, ImportDriver driver) throws AppianException {
		ProcessDesignService pds = ServiceLocator.getProcessDesignService(sc);
		
		processModelFolder.setUuid(uuid);
		// The new folder inherits its parent's type, or 0 when it has no parent.
		int pmFolderType = getType(processModelFolder.getParentFolderId(), sc);
		processModelFolder.setType(pmFolderType);
		ProcessModelFolder createdPmFolder = pds.createFolder(processModelFolder);
		// The id comes from the folder the service returns, not from processModelFolder.
		Long pmFolderId = createdPmFolder.getId();	
		
		if (roleMap != null) {
		  // An imported role map is wrapped in a fresh Security and applied.
		  Security security = new Security();
	      security.setNative(roleMap);
	      pds.setSecurityForFolder(pmFolderId, security);
    	} else {
		  // Without an imported role map, the folder keeps its created security, minus the
		  // importing user as an admin owner.
		  Security security = pds.getSecurityForFolder(pmFolderId);
    	  ProcessRoleMap createdRM = (ProcessRoleMap) security.getNative();
    	  createdRM.removeAdminOwners(new String[] { sc.getIdentity().getIdentity() });
          security.setNative(createdRM);
    	  pds.setSecurityForFolder(pmFolderId, security);
	    }
		return pmFolderId;
	}

	@Override
	protected Long update(ServiceManager manager, ServiceContext sc, String uuid, Long id, ImportDriver driver) throws AppianException {
		ProcessDesignService pds = ServiceLocator.getProcessDesignService(sc);
		
		processModelFolder.setId(id);
		processModelFolder.setUuid(uuid);
		int pmFolderType = getType(processModelFolder.getParentFolderId(), sc);
		processModelFolder.setType(pmFolderType);
		
		pds.updateFolder(processModelFolder);
		
		Security security = pds.getSecurityForFolder(id);
		// The folder's current Security is reused with its native role map replaced; a null role
		// map becomes an empty ProcessRoleMap, which replaces the existing roles.
		security.setNative(roleMap == null ? new ProcessRoleMap() : roleMap);
		pds.setSecurityForFolder(id, security);  
		
		return id;
	}
	
	// A folder takes its parent's type; folders without a parent get type 0.
	private static int getType(Long folderId, ServiceContext sc) throws InvalidFolderException, PrivilegeException {
        if (folderId == null) {
           return 0;
        }
        // Each call asks the service for the parent folder, so a missing parent or lacking
        // privilege surfaces as the declared exceptions.
        ProcessDesignService pds = ServiceLocator.getProcessDesignService(sc);
		ProcessModelFolder folder = pds.getFolder(folderId);
		return folder.getType();
    }


	@Override
	public String toString() {
		ToStringBuilder tsb = new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE);
		tsb.append("processModelFolder", processModelFolder);
		tsb.append("roleMap", roleMap); 
		return tsb.toString();
	}

}
