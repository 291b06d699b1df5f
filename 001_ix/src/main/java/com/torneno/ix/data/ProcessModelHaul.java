/*
 * Carries one process model between systems, together with its folder, its model and process
 * dashboard pages, its role map and whether it was published. On export, populate reads the latest
 * published version, captures the folder, dashboard ids and role map, then strips security fields
 * from the model. On import, create or update stamps the importing user as the creator everywhere,
 * writes the model and its notes, links the dashboards and applies the role map. complete then
 * publishes and unlocks the model when the export was published. bindIds and findIds map the
 * model's rule references and drop attachments whose references were cleared.
 */
package com.torneno.ix.data;

import com.torneno.ix.ExportDriver;
import com.torneno.ix.Haul;
import com.torneno.ix.ImportDriver;
import com.torneno.ix.Type;
import com.torneno.ix.binding.ExportBindingMap;
import com.torneno.ix.binding.ImportBindingMap;
import com.torneno.ix.binding.UnresolvedException;
import com.torneno.ix.diagnostics.Diagnostics;
import com.torneno.ix.refs.ForeignKey;
import com.torneno.ix.refs.HasForeignKeys;
import com.torneno.ix.xml.adapters.ProcessModelAdapter;
import com.torneno.ix.xml.adapters.RoleMapAdapter;
import com.torneno.process.xmlconversion.ProcessPortServiceImpl;
import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceManager;
import com.torneno.suiteapi.common.LocaleString;
import com.torneno.suiteapi.common.ResultList;
import com.torneno.suiteapi.common.RoleMap;
import com.torneno.suiteapi.common.Security;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.exceptions.InvalidProcessModelException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.process.Attachment;
import com.torneno.suiteapi.process.Note;
import com.torneno.suiteapi.process.ProcessDesignService;
import com.torneno.suiteapi.process.ProcessModel;
import com.torneno.suiteapi.process.ProcessModelDetails;
import com.torneno.suiteapi.process.ProcessModelFacade;
import com.torneno.suiteapi.process.ProcessModelWithErrors;
import com.torneno.suiteapi.process.ProcessNode;
import com.torneno.suiteapi.process.ProcessRoleMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.apache.log4j.Logger;

@XmlRootElement
@XmlType(propOrder={"folderUuid", "modelDashboardPageUuid", "processDashboardPageUuid", "roleMap", "processModel", "isPublished"})
public class ProcessModelHaul extends Haul<Long, String> {
  private static final Logger LOG = Logger.getLogger(ProcessModelHaul.class);
  // The exported model, or after create, update or complete the model the design service returned;
  // populate, create, update, bindIds and findIds dereference it without a null check.
  private ProcessModel pm;
  // Each numeric id below is XML-transient and paired by its ForeignKey annotation with the UUID
  // field that is written instead; only the folder is declared non-nullable.
  private Long folderId;
  private String folderUuid;
  // Held as a ProcessRoleMap so create and update can pass it straight into a Security object;
  // null means no role map travelled with the model.
  private ProcessRoleMap roleMap;
  private Long modelDashboardPageId;
  private String modelDashboardPageUuid;
  private Long processDashboardPageId;
  private String processDashboardPageUuid;
  // Drives complete: when false, the imported model is left unpublished.
  private boolean isPublished;

  @XmlElement
  public boolean getIsPublished() {
    return isPublished;
  }

  public void setIsPublished(boolean isPublished) {
    this.isPublished = isPublished;
  }

  @Override
  public LocaleString getName() {
    // Null-safe so a name can be asked for before the model has been loaded.
    return pm == null? null: pm.getName();
  }

  @XmlAnyElement
  @XmlJavaTypeAdapter(ProcessModelAdapter.class)
  @HasForeignKeys
  public ProcessModel getProcessModel() {
    return pm;
  }

  public void setProcessModel(ProcessModel pm) {
    this.pm = pm;
  }

  @XmlTransient
  @ForeignKey(type = "processModelFolder", uuidField = "folderUuid", nullable = false)
  public Long getFolderId() {
    return folderId;
  }

  public void setFolderId(Long folderId) {
    this.folderId = folderId;
  }

  @XmlElement
  public String getFolderUuid() {
    return folderUuid;
  }

  public void setFolderUuid(String folderUuid) {
    this.folderUuid = folderUuid;
  }

  @XmlElement
  @XmlJavaTypeAdapter(RoleMapAdapter.class)
  @HasForeignKeys
  public RoleMap getRoleMap() {
    return roleMap;
  }

  // Any RoleMap is copied into a new ProcessRoleMap, so the stored field always has the subtype
  // the import code casts to; null stays null.
  public void setRoleMap(RoleMap roleMap) {
    if (roleMap == null) {
      this.roleMap = null;
    } else {
      this.roleMap = new ProcessRoleMap(roleMap);
    }
  }

  @XmlTransient
  @ForeignKey(type = "page", uuidField = "modelDashboardPageUuid", nullable = true)
  public Long getModelDashboardPageId() {
    return modelDashboardPageId;
  }

  public void setModelDashboardPageId(Long modelDashboardPageId) {
    this.modelDashboardPageId = modelDashboardPageId;
  }

  @XmlElement
  public String getModelDashboardPageUuid() {
    return modelDashboardPageUuid;
  }

  public void setModelDashboardPageUuid(String modelDashboardPageUuid) {
    this.modelDashboardPageUuid = modelDashboardPageUuid;
  }

  @XmlTransient
  @ForeignKey(type = "page", uuidField = "processDashboardPageUuid", nullable = true)
  public Long getProcessDashboardPageId() {
    return processDashboardPageId;
  }

  public void setProcessDashboardPageId(Long processDashboardPageId) {
    this.processDashboardPageId = processDashboardPageId;
  }

  @XmlElement
  public String getProcessDashboardPageUuid() {
    return processDashboardPageUuid;
  }

  public void setProcessDashboardPageUuid(String processDashboardPageUuid) {
    this.processDashboardPageUuid = processDashboardPageUuid;
  }

  @Override
  protected void populate(ServiceManager manager, ServiceContext sc, Long id,
      String uuid, ExportDriver driver) throws AppianException {
    ProcessDesignService pds = ServiceLocator.getProcessDesignService(sc);
    String versionToExport = getVersionIdForLatestPublishedOrDraft(id, sc);
    pm = pds.exportProcessModelVersion(id, versionToExport);
    ProcessModelFacade.updateProcessModelWithNotesContent(pm, sc);
    folderId = pm.getFolderId();
    // a blank version means there is no published version to export
    isPublished = !StringUtils.isBlank(versionToExport);
    // Read before clearUnsupportedFields nulls the model's security, which would otherwise lose
    // the role map; the cast requires the native security object to be a ProcessRoleMap.
    roleMap = (ProcessRoleMap) pm.getSecurity().getNative();
    modelDashboardPageId = pds.getDashboardPageForProcessModel(id);
    processDashboardPageId = pds.getProcessDashboardPageForProcessModel(id);

    // Security lives in roleMap from here on, so it is removed from the model itself and not
    // exported twice.
    clearUnsupportedFields(pm);
  }

  private static String getVersionIdForLatestPublishedOrDraft(Long pmId, ServiceContext sc)
      throws InvalidProcessModelException, PrivilegeException {
    ProcessDesignService pds = ServiceLocator.getProcessDesignService(sc);
    ProcessModelDetails pmd = pds.getProcessModelDetails(pmId);
    // Returns the details' latest published version as is, which may be blank; populate derives
    // isPublished from that.
    return pmd.getLatestPublishedVersion();
  }

  // Nulls the model's security, its default process security and every node's default
  // node-instance security; the node array must not be null, since it is looped without a check.
  private static void clearUnsupportedFields(ProcessModel pm) {
    pm.setSecurity(null);
    pm.setDefaultProcessSecurity(null);

    ProcessNode[] nodes = pm.getProcessNodes();
    for (ProcessNode n : nodes) {
      n.setDefaultNodeInstanceSecurity(null);
    }
  }

  @Override
  protected Long create(ServiceManager manager, ServiceContext sc, String uuid,
      ImportDriver driver) throws AppianException {
    ProcessDesignService pds = ServiceLocator.getProcessDesignService(sc);
    String currentUsername = sc.getIdentity().getIdentity();

    // The model keeps the UUID it was exported with and is placed in the folder resolved for this
    // import.
    pm.setUuid(uuid);
    pm.setFolderId(folderId);
    resetCreators(pm, currentUsername);
    clearUnsupportedFields(pm);

    // Notes are taken from the imported model before pm is replaced by the model the service
    // returns, then saved against that created model.
    Map notesMap = ProcessModelFacade.getNotesFromProcessModel(pm);
    pm = pds.createProcessModel(pm);
    ProcessModelFacade.saveProcessModelAndNodeNotes(notesMap, pm, sc);

    Long pmId = pm.getId();
    // fromCreate is true, so a missing dashboard id just leaves the new model without one rather
    // than calling a remove.
    saveOrUpdateDashboards(pmId, modelDashboardPageId, processDashboardPageId, sc, true);

    // An exported role map replaces the new model's security outright.
    if (roleMap != null) {
      Security security = new Security();
      security.setNative(roleMap);
      pds.setSecurityForProcessModel(pmId, security);
    } else {
      // no role map was exported: drop the importing user from the default admin owners
      Security security = pds.getSecurityForProcessModel(pmId);
      ProcessRoleMap createdRM = (ProcessRoleMap) security.getNative();
      createdRM.removeAdminOwners(new String[]{ currentUsername });
      security.setNative(createdRM);
      pds.setSecurityForProcessModel(pmId, security);
    }

    return pmId;
  }

  @Override
  protected Long update(ServiceManager manager, ServiceContext sc, String uuid, Long id,
      ImportDriver driver) throws AppianException {
    ProcessDesignService pds = ServiceLocator.getProcessDesignService(sc);
    String currentUsername = sc.getIdentity().getIdentity();

    pm.setId(id);
    pm.setUuid(uuid);
    pm.setFolderId(folderId);
    // Same preparation as create, plus the existing id, so updateProcessModel targets the model
    // already on this system.
    resetCreators(pm, currentUsername);
    clearUnsupportedFields(pm);

    // fromCreate is false here, so a dashboard id that is null in the import removes the existing
    // link on the target model.
    saveOrUpdateDashboards(id, modelDashboardPageId, processDashboardPageId, sc, false);

    Map notesMap = ProcessModelFacade.getNotesFromProcessModel(pm);
    pm = pds.updateProcessModel(pm);
    ProcessModelFacade.saveProcessModelAndNodeNotes(notesMap, pm, sc);

    // Unlike create, the imported role map is merged into the model's current security, and a
    // missing role map leaves existing security untouched.
    if (roleMap != null) {
      Security existingSecurity = pds.getSecurityForProcessModel(id);
      ProcessRoleMap existingRM = (ProcessRoleMap)existingSecurity.getNative();
      existingRM.mergeWith(roleMap);
      existingSecurity.setNative(existingRM);
      pds.setSecurityForProcessModel(id, existingSecurity);
    }

    return id;
  }

  // Sets creator, last-modified and owner names, plus the author of every note and the attacher of
  // every attachment on the model and on each node, to the importing user; null note or attachment
  // arrays are skipped, but the node array must be present.
  private static void resetCreators(ProcessModel pm, String newCreatorUsername) {
    pm.setCreatorUsername(newCreatorUsername);
    pm.setLastModifiedUsername(newCreatorUsername);
    pm.setOwnerUsername(newCreatorUsername);

    resetNoteCreators(pm.getNotes(), newCreatorUsername);
    resetAttachmentCreators(pm.getAttachments(), newCreatorUsername);

    ProcessNode[] nodes = pm.getProcessNodes();
    for (ProcessNode node : nodes) {
      resetNoteCreators(node.getNotes(), newCreatorUsername);
      resetAttachmentCreators(node.getAttachments(), newCreatorUsername);
    }
  }

  private static void resetNoteCreators(Note[] notes, String newCreatorUsername) {
    if (notes != null) {
      for (Note note : notes) {
        note.setAuthor(newCreatorUsername);
      }
    }
  }

  private static void resetAttachmentCreators(Attachment[] attachments, String newCreatorUsername) {
    if (attachments != null) {
      for (Attachment attachment : attachments) {
        attachment.setAttachedBy(newCreatorUsername);
      }
    }
  }

  // For each of the two dashboard pages, a non-null id sets the link. Example: with
  // modelDashboardPageId null and processDashboardPageId 7, update removes the model dashboard and
  // sets page 7 as the process dashboard, while create only sets page 7.
  private static void saveOrUpdateDashboards(Long pmId, Long modelDashboardPageId,
      Long processDashboardPageId, ServiceContext sc, boolean fromCreate)
      throws InvalidProcessModelException, PrivilegeException {
    ProcessDesignService pds = ServiceLocator.getProcessDesignService(sc);

    if (modelDashboardPageId != null) {
      pds.setDashboardPageForProcessModel(pmId, modelDashboardPageId);
    } else if (!fromCreate) {
      pds.removeDashboardPageForProcessModel(pmId);
    }

    if (processDashboardPageId != null) {
      pds.setProcessDashboardPageForProcessModel(pmId, processDashboardPageId);
    } else if (!fromCreate) {
      pds.removeProcessDashboardPageForProcessModel(pmId);
    }
  }

  @Override
  protected void complete(ServiceManager manager, ServiceContext sc, String uuid, Long id,
      ImportDriver driver) throws AppianException {
    // Models exported without a published version are imported as they are and never published
    // here.
    if (!isPublished) {
      return;
    }
    ProcessDesignService pds = ServiceLocator.getProcessDesignService(sc);
    // Reloads the stored model by id so the version that gets published is the one create or
    // update wrote.
    pm = pds.getProcessModel(id);
    ProcessModelWithErrors pmwe = pds.saveAndPublishProcessModel(pm, false);
    if (!pmwe.isPublished()) {
      // The unlock failure is only logged so that the exception describing why publishing failed
      // is the one that propagates.
      try {
        pds.unlockProcessModel(id, false);
      } catch (Exception e) {
        LOG.error("Could not unlock process model after failed publish. "
            + "id=" + id
            + ", uuid=" + uuid
            + ", sc=" + sc
            , e);
      }
      throw new AppianException(getUnpublishableExceptionMessage(pmwe));
    }
    // Reached only after a successful publish; the model is unlocked on this path as well as on
    // the failure path above.
    pds.unlockProcessModel(id, false);
  }

  // Adds a section only for a non-empty errors array, invalid-users array or
  // unpublishable-children list. Example: errors {"E1"} with no invalid users and no children
  // gives "The model could not be published. Errors: [E1] ".
  private static String getUnpublishableExceptionMessage(ProcessModelWithErrors pmwe) {
    String invalidUsersMsg = null;
    String[] invalidUsers = pmwe.getInvalidUsers();
    if (invalidUsers != null && invalidUsers.length > 0) {
      invalidUsersMsg = Arrays.toString(invalidUsers);
    }

    String errorsMsg = null;
    String[] errors = pmwe.getErrorsAndWarnings();
    if (errors != null && errors.length > 0) {
      errorsMsg = Arrays.toString(errors);
    }

    String unpublishableChildrenMsg = null;
    ResultList rl = pmwe.getUnpublishableChildren();
    if (rl != null && rl.getNumResults() > 0) {
      unpublishableChildrenMsg = Arrays.toString(rl.getResults());
    }

    return "The model could not be published. "
        + (errorsMsg ==             null? "" : "Errors: " + errorsMsg + " ")
        + (invalidUsersMsg ==       null? "" : "Invalid users: " + invalidUsersMsg + " ")
        + (unpublishableChildrenMsg ==  null? "" : "Unpublishable children: " + unpublishableChildrenMsg);
  }

  /**
   * Clear any attachments whose attached object reference has been cleared,
   * then bind the rules referenced by the model.
   */
  @Override
  protected void bindIds(ServiceContext sc, Long id, String uuid, ExportBindingMap bindings, Diagnostics diagnostics) throws AppianException {
    super.bindIds(sc, id, uuid, bindings, diagnostics);

    // Runs after the superclass binding, which can clear attachment references; the model's
    // attachments and each node's attachments are filtered.
    pm.setAttachments(removeAttachmentsWithClearedReferences(pm.getAttachments()));
    ProcessNode[] nodes = pm.getProcessNodes();
    for (ProcessNode node : nodes) {
      node.setAttachments(removeAttachmentsWithClearedReferences(node.getAttachments()));
    }

    ProcessDesignService pds =  ServiceLocator.getProcessDesignService(sc);
    Long pmId = pm.getId();
    // Rule references are looked up in the stored model by its id, not read from the exported
    // object, and are bound as content.
    Long[] ruleIdReferences = pds.getRuleIdReferences(pmId);

    bindings.get(Type.CONTENT).bind(Arrays.asList(ruleIdReferences));
  }

  // Keeps null entries, attachments with no attached object, and attachments whose attached object
  // still has a string id; only an attached object with a null string id is dropped. Order is
  // preserved, and the input array must not be null.
  private static Attachment[] removeAttachmentsWithClearedReferences(Attachment[] attachments) {
    List<Attachment> validAttachments = new ArrayList<Attachment>();
    for (Attachment a : attachments) {
      if (a == null
          || a.getAttachedObject() == null
          || a.getAttachedObject().getStringId() != null) {
        validAttachments.add(a);
      }
    }
    return validAttachments.toArray(new Attachment[0]);
  }

  @Override
  protected void findIds(ServiceContext sc, String uuid, Long id, ImportBindingMap bindings, Diagnostics diagnostics) throws AppianException {
    super.findIds(sc, uuid, id, bindings, diagnostics);

    // Runs after the superclass lookup and before rule references are read from the model.
    ProcessPortServiceImpl.populateAllAcAndAcpInstanceIdsForLocalIds(pm, sc);

    ProcessDesignService pds = ServiceLocator.getProcessDesignService(sc);
    // Every rule UUID the model references must be bound to a content id on this system; the first
    // one without a binding throws UnresolvedException.
    String[] ruleUuidReferences = pds.getRuleUuidReferences(pm);
    Map<String, Long> idsFound = bindings.get(Type.CONTENT).bind(Arrays.asList(ruleUuidReferences));
    for (String ruleUuid : ruleUuidReferences) {
      if (!idsFound.containsKey(ruleUuid)) {
        throw new UnresolvedException(Type.CONTENT, ruleUuid);
      }
    }

    // fill in saveAs names on form elements, which may be outdated or missing in older models
    ProcessPortServiceImpl.populateFormElementsSaveAs(pm, ServiceLocator.getTypeService(sc));
  }

  @Override
  public String toString() {
    // Lists every field except isPublished.
    return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
      .append("pm", pm)
      .append("folderId", folderId)
      .append("folderUuid", folderUuid)
      .append("modelDashboardPageId", modelDashboardPageId)
      .append("modelDashboardPageUuid", modelDashboardPageUuid)
      .append("processDashboardPageId", processDashboardPageId)
      .append("processDashboardPageUuid", processDashboardPageUuid)
      .append("roleMap", roleMap)
      .toString();
  }
}
