/*
 * Carries a process model folder and its process role map through export and import. Export reads
 * the folder and the native role map of its security from the process design service. Import sets
 * the uuid and copies the folder type from the parent folder before creating or updating. Create
 * then either applies the imported role map or removes the current user from the default admin
 * owners. Update merges any imported role map into the existing one.
 */
package com.torneno.ix.data;

import com.torneno.ix.ExportDriver;
import com.torneno.ix.Haul;
import com.torneno.ix.ImportDriver;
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
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

@XmlRootElement
@XmlType(propOrder = {"processModelFolder", "roleMap"})
public class ProcessModelFolderHaul extends Haul<Long, String> {

  private ProcessModelFolder processModelFolder;
  // Kept as a ProcessRoleMap; setRoleMap wraps any RoleMap in a new one and keeps null as null.
  private ProcessRoleMap roleMap;

  @Override
  public LocaleString getName() {
    return processModelFolder == null ? null : new LocaleString(processModelFolder.getName());
  }

  @XmlElement
  @HasForeignKeys
  public ProcessModelFolder getProcessModelFolder() {
    return processModelFolder;
  }

  public void setProcessModelFolder(ProcessModelFolder pmFolder) {
    this.processModelFolder = pmFolder;
  }

  @XmlElement
  @XmlJavaTypeAdapter(RoleMapAdapter.class)
  @HasForeignKeys
  public RoleMap getRoleMap() {
    return roleMap;
  }

  public void setRoleMap(RoleMap roleMap) {
    if (roleMap == null) {
      this.roleMap = null;
    }
    else {
      this.roleMap = new ProcessRoleMap(roleMap);
    }
  }

  @Override
  protected void populate(ServiceManager manager, ServiceContext sc, Long id, String uuid, ExportDriver driver) throws AppianException {
    ProcessDesignService pds = ServiceLocator.getProcessDesignService(sc);
    this.processModelFolder = pds.getFolder(id);
    Security security = pds.getSecurityForFolder(id);
    // The cast requires the folder's native security object to be a ProcessRoleMap; anything else
    // throws ClassCastException.
    roleMap = (ProcessRoleMap) security.getNative();
  }

  @Override
  protected Long create(ServiceManager manager, ServiceContext sc, String uuid, ImportDriver driver) throws AppianException {
    ProcessDesignService pds = ServiceLocator.getProcessDesignService(sc);
    processModelFolder.setUuid(uuid);
    // The new folder takes its parent's type, or 0 when it has no parent, replacing any type
    // carried in the package.
    int pmFolderType = getType(processModelFolder.getParentFolderId(), sc);
    processModelFolder.setType(pmFolderType);
    ProcessModelFolder createdPmFolder = pds.createFolder(processModelFolder);
    // The id is taken from the folder the service returns; the imported object has no id of its
    // own.
    Long pmFolderId = createdPmFolder.getId();

    if (roleMap != null) {
      // A fresh Security holding only the imported role map replaces the folder's default
      // security.
      Security security = new Security();
      security.setNative(roleMap);
      pds.setSecurityForFolder(pmFolderId, security);
    }
    else {
      // Get the Role Map which was created with the Folder
      // Remove current user from it as an administrator
      Security security = pds.getSecurityForFolder(pmFolderId);
      ProcessRoleMap createdRM = (ProcessRoleMap) security.getNative();
      createdRM.removeAdminOwners(new String[] { sc.getIdentity().getIdentity() });
      security.setNative(createdRM);
      // The changed role map must be written back through setSecurityForFolder; changing the
      // fetched object alone does not persist.
      pds.setSecurityForFolder(pmFolderId, security);
    }
    return pmFolderId;
  }

  @Override
  protected Long update(ServiceManager manager, ServiceContext sc, String uuid, Long id, ImportDriver driver) throws AppianException {
    ProcessDesignService pds = ServiceLocator.getProcessDesignService(sc);
    // Setting id and uuid makes updateFolder act on the existing folder.
    processModelFolder.setId(id);
    processModelFolder.setUuid(uuid);

    // The type is recalculated on update too, so a folder placed under a different parent takes
    // that parent's type.
    int pmFolderType = getType(processModelFolder.getParentFolderId(), sc);
    processModelFolder.setType(pmFolderType);
    pds.updateFolder(processModelFolder);

    if (roleMap != null) {
      // Imported entries are merged into the current role map; a null role map leaves the folder's
      // security unchanged.
      Security existingSecurity = pds.getSecurityForFolder(id);
      ProcessRoleMap existingRM = (ProcessRoleMap) existingSecurity.getNative();
      existingRM.mergeWith(roleMap);
      existingSecurity.setNative(existingRM);
      pds.setSecurityForFolder(id, existingSecurity);
    }

    return id;
  }

  // Fetches the parent folder and returns its type, so each non-null parent costs one extra
  // service call, and exceptions from getFolder pass through.
  private static int getType(Long folderId, ServiceContext sc) throws InvalidFolderException, PrivilegeException {
    // a folder without a parent gets the default type 0
    if (folderId == null) {
      return 0;
    }
    else {
      ProcessDesignService pds = ServiceLocator.getProcessDesignService(sc);
      ProcessModelFolder folder = pds.getFolder(folderId);
      return folder.getType();
    }
  }

  @Override
  public String toString() {
    return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE).append("processModelFolder", processModelFolder).append("roleMap", roleMap).toString();
  }
}
