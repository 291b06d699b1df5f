/* Stand-in for the server platform (not part of ix): the process design service, in memory. A model keeps all its versions
 * (saved ones unpublished, then published ones); its role map, dashboards and notes are kept beside the versions, as the
 * platform keeps them apart from the model. Every change to a model or folder is tracked as a K change (see
 * ReturnConversionMap), which the process-design change log records. */
package com.torneno.process.design;

import com.torneno.common.paging.IdBookmark;
import com.torneno.common.paging.ResultPageWithBookmark;
import com.torneno.core.design.DependenciesTransformer;
import com.torneno.kougar.mapper.returns.KTxnOp;
import com.torneno.kougar.mapper.returns.ReturnConversionMap;
import com.torneno.process.validation.ValidateProcessModel;
import com.torneno.services.HostStore;
import com.torneno.services.ServiceContextFactory;
import com.torneno.suiteapi.common.ResultList;
import com.torneno.suiteapi.common.ResultPage;
import com.torneno.suiteapi.common.RoleMap;
import com.torneno.suiteapi.common.Security;
import com.torneno.suiteapi.common.exceptions.InvalidEventException;
import com.torneno.suiteapi.common.exceptions.InvalidFolderException;
import com.torneno.suiteapi.common.exceptions.InvalidProcessModelException;
import com.torneno.suiteapi.process.Note;
import com.torneno.suiteapi.process.ProcessModel;
import com.torneno.suiteapi.process.ProcessModelFolder;
import com.torneno.suiteapi.process.ProcessModelWithErrors;
import com.torneno.suiteapi.process.ProcessNode;
import com.torneno.suiteapi.process.ProcessRoleMap;
import com.torneno.type.AppianTypeLong;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ExtendedProcessDesignServiceImpl implements ExtendedProcessDesignService {
  private final HostStore<ModelEntry> models = new HostStore<>();
  private final HostStore<FolderEntry> folders = new HostStore<>();

  private static class ModelEntry implements Serializable {
    private final ArrayList<ProcessModel> versions = new ArrayList<>();
    private ProcessRoleMap roleMap = new ProcessRoleMap();
    private Long dashboardPageId;
    private Long processDashboardPageId;
    private HashMap<String, Note[]> notes = new HashMap<>();
  }

  private static class FolderEntry implements Serializable {
    private ProcessModelFolder folder;
    private ProcessRoleMap roleMap = new ProcessRoleMap();
  }

  @Override
  public synchronized ProcessModel createProcessModel(ProcessModel pm) {
    Long id = models.newId();
    ModelEntry entry = new ModelEntry();
    addVersion(id, HostStore.uuidOrNew(pm.getUuid()), entry, pm, ProcessModel.VERSION_STATUS_DRAFT);
    return latest(id, entry);
  }

  @Override
  public synchronized ProcessModel updateProcessModel(ProcessModel pm) throws InvalidProcessModelException {
    ModelEntry entry = model(pm.getId());
    addVersion(pm.getId(), uuid(pm), entry, pm, ProcessModel.VERSION_STATUS_DRAFT);
    return latest(pm.getId(), entry);
  }

  @Override
  public synchronized ProcessModel getProcessModel(Long id) throws InvalidProcessModelException {
    return latest(id, model(id));
  }

  @Override
  public synchronized ProcessModel getProcessModelLatestPublishedVersion(Long id) throws InvalidProcessModelException {
    ModelEntry entry = model(id);
    for (int i = entry.versions.size() - 1; i >= 0; i--) {
      if (entry.versions.get(i).getVersionStatus() == ProcessModel.VERSION_STATUS_PUBLISHED) {
        return withSecurity(entry.versions.get(i), entry);
      }
    }
    return latest(id, entry);
  }

  @Override
  public synchronized ProcessModelWithErrors saveAndPublishProcessModel(ProcessModel pm, boolean keepLocked)
      throws InvalidProcessModelException {
    ModelEntry entry = model(pm.getId());
    DependenciesTransformer dependencies = new DependenciesTransformer(false);
    // This stub only collects references and checks nothing else, so an unknown rule uuid is the
    // only error. keepLocked is ignored, the warnings array is always empty, and no version is
    // added when an error is found.
    ValidateProcessModel.validate(ServiceContextFactory.getAdministratorServiceContext(), pm, dependencies, false, true);
    List<String> errors = new ArrayList<>();
    dependencies.getInvalidRuleUUIDS().forEach(uuid -> errors.add("No rule has the uuid " + uuid));
    if (errors.isEmpty()) {
      addVersion(pm.getId(), uuid(pm), entry, pm, ProcessModel.VERSION_STATUS_PUBLISHED);
    }
    return new ProcessModelWithErrors(errors.isEmpty(), new String[0], errors.toArray(new String[0]), null);
  }

  @Override
  public synchronized void unlockProcessModel(Long id, boolean force) throws InvalidProcessModelException {
    // This stub keeps no locks. It only checks that the model exists, throwing
    // InvalidProcessModelException for an unknown id, and force has no effect.
    model(id);
  }

  @Override
  public synchronized Security getSecurityForProcessModel(Long id) throws InvalidProcessModelException {
    return security(model(id).roleMap);
  }

  @Override
  public synchronized void setSecurityForProcessModel(Long id, Security security) throws InvalidProcessModelException {
    ModelEntry entry = model(id);
    entry.roleMap = new ProcessRoleMap((RoleMap) security.getNative());
    putModel(id, entry);
  }

  @Override
  public synchronized Long getDashboardPageForProcessModel(Long id) throws InvalidProcessModelException {
    return model(id).dashboardPageId;
  }

  @Override
  public synchronized void setDashboardPageForProcessModel(Long id, Long pageId) throws InvalidProcessModelException {
    ModelEntry entry = model(id);
    entry.dashboardPageId = pageId;
    putModel(id, entry);
  }

  @Override
  public synchronized void removeDashboardPageForProcessModel(Long id) throws InvalidProcessModelException {
    setDashboardPageForProcessModel(id, null);
  }

  @Override
  public synchronized Long getProcessDashboardPageForProcessModel(Long id) throws InvalidProcessModelException {
    return model(id).processDashboardPageId;
  }

  @Override
  public synchronized void setProcessDashboardPageForProcessModel(Long id, Long pageId) throws InvalidProcessModelException {
    ModelEntry entry = model(id);
    entry.processDashboardPageId = pageId;
    putModel(id, entry);
  }

  @Override
  public synchronized void removeProcessDashboardPageForProcessModel(Long id) throws InvalidProcessModelException {
    setProcessDashboardPageForProcessModel(id, null);
  }

  @Override
  public synchronized ProcessModelFolder createFolder(ProcessModelFolder folder) {
    FolderEntry entry = new FolderEntry();
    entry.folder = HostStore.copy(folder);
    entry.folder.setId(folders.newId());
    entry.folder.setUuid(HostStore.uuidOrNew(folder.getUuid()));
    putFolder(entry);
    return HostStore.copy(entry.folder);
  }

  @Override
  public synchronized void updateFolder(ProcessModelFolder folder) throws InvalidFolderException {
    FolderEntry entry = folder(folder.getId());
    String uuid = entry.folder.getUuid();
    entry.folder = HostStore.copy(folder);
    if (entry.folder.getUuid() == null) {
      entry.folder.setUuid(uuid);
    }
    putFolder(entry);
  }

  @Override
  public synchronized ProcessModelFolder getFolder(Long id) throws InvalidFolderException {
    return folder(id).folder;
  }

  @Override
  public synchronized ResultPage getFolders(Long[] ids) {
    List<ProcessModelFolder> found = new ArrayList<>();
    for (Long id : ids) {
      FolderEntry entry = folders.get(id);
      if (entry != null) {
        found.add(entry.folder);
      }
    }
    return new ResultPage(found.toArray(new ProcessModelFolder[0]));
  }

  @Override
  public synchronized Security getSecurityForFolder(Long id) throws InvalidFolderException {
    return security(folder(id).roleMap);
  }

  @Override
  public synchronized void setSecurityForFolder(Long id, Security security) throws InvalidFolderException {
    FolderEntry entry = folder(id);
    entry.roleMap = new ProcessRoleMap((RoleMap) security.getNative());
    putFolder(entry);
  }

  @Override
  public synchronized Long getPmIdForEvent(String eventPersistentId) throws InvalidEventException {
    Long id = findEvent(eventPersistentId);
    if (id == null) {
      throw new InvalidEventException("No process model defines the event " + eventPersistentId);
    }
    return id;
  }

  @Override
  public synchronized ResultList getEventsByPersistentId(String[] eventPersistentIds) {
    Long[] ids = Arrays.stream(eventPersistentIds).map(this::findEvent).toArray(Long[]::new);
    return new ResultList(ids, Arrays.stream(ids).map(id -> id == null ? -1 : 0).toArray(Integer[]::new));
  }

  @Override
  public synchronized ResultPageWithBookmark getTrackedProcessModelFolders(IdBookmark bookmark, int pageSize) {
    long after = bookmark == null ? 0 : bookmark.getId();
    List<Long> ids = folders.getIds().stream().filter(id -> id > after).sorted().collect(Collectors.toList());
    List<Long> page = ids.subList(0, Math.min(pageSize, ids.size()));
    ResultPageWithBookmark result = new ResultPageWithBookmark();
    result.setResults(page.stream().map(id -> folders.get(id).folder).toArray(ProcessModelFolder[]::new));
    result.setAvailableItems(ids.size());
    result.setBookmark(new IdBookmark(page.isEmpty() ? after : page.get(page.size() - 1)));
    return result;
  }

  @Override
  public synchronized Long[] getAllProcessModelIds() {
    return models.getIds().toArray(new Long[0]);
  }

  @Override
  public synchronized Long[] getProcessModelIdsByUuids(String[] uuids) {
    return Arrays.stream(uuids).map(models::getId).toArray(Long[]::new);
  }

  @Override
  public synchronized ProcessModel getProcessModelForDependencyAnalysis(Long id) throws InvalidProcessModelException {
    return getProcessModel(id);
  }

  /** The notes of the model and its nodes, by ProcessModelFacade key. */
  public synchronized Map<String, Note[]> getNotes(Long id) throws InvalidProcessModelException {
    return model(id).notes;
  }

  public synchronized void setNotes(Long id, Map<String, Note[]> notes) throws InvalidProcessModelException {
    ModelEntry entry = model(id);
    entry.notes = new HashMap<>(notes);
    putModel(id, entry);
  }

  /** The uuid of the model or folder of the given id (ix type key "processModel" or "processModelFolder"), or null. */
  synchronized String getUuid(String ixType, Long id) {
    return store(ixType).getUuid(id);
  }

  /** The id of the model or folder of the given uuid, or null. */
  synchronized Long getId(String ixType, String uuid) {
    return store(ixType).getId(uuid);
  }

  private HostStore<?> store(String ixType) {
    switch (ixType) {
      case "processModel":
        return models;
      case "processModelFolder":
        return folders;
      default:
        throw new IllegalArgumentException("The process design service binds no " + ixType);
    }
  }

  private ModelEntry model(Long id) throws InvalidProcessModelException {
    ModelEntry entry = models.get(id);
    if (entry == null) {
      throw new InvalidProcessModelException("No process model has the id " + id);
    }
    return entry;
  }

  private FolderEntry folder(Long id) throws InvalidFolderException {
    FolderEntry entry = folders.get(id);
    if (entry == null) {
      throw new InvalidFolderException("No process model folder has the id " + id);
    }
    return entry;
  }

  private String uuid(ProcessModel pm) {
    return pm.getUuid() == null ? models.getUuid(pm.getId()) : pm.getUuid();
  }

  /** Stores the model as the entry's next version, without its security and notes. */
  private void addVersion(Long id, String uuid, ModelEntry entry, ProcessModel pm, int versionStatus) {
    ProcessModel version = HostStore.copy(pm);
    version.setId(id);
    version.setUuid(uuid);
    version.setVersionStatus(versionStatus);
    version.setSecurity(null);
    version.setNotes(null);
    for (ProcessNode node : version.getProcessNodes()) {
      node.setNotes(null);
    }
    entry.versions.add(version);
    models.put(id, uuid, entry);
    ReturnConversionMap.trackChange(KTxnOp.KTxnOpType.UPSERT, AppianTypeLong.PROCESS_MODEL, uuid, version);
  }

  private void putModel(Long id, ModelEntry entry) {
    String uuid = models.getUuid(id);
    models.put(id, uuid, entry);
    ReturnConversionMap.trackChange(KTxnOp.KTxnOpType.UPSERT, AppianTypeLong.PROCESS_MODEL, uuid, null);
  }

  private void putFolder(FolderEntry entry) {
    folders.put(entry.folder.getId(), entry.folder.getUuid(), entry);
    ReturnConversionMap.trackChange(KTxnOp.KTxnOpType.UPSERT, AppianTypeLong.PROCESS_MODEL_FOLDER,
        entry.folder.getUuid(), entry.folder);
  }

  private ProcessModel latest(Long id, ModelEntry entry) {
    return withSecurity(entry.versions.get(entry.versions.size() - 1), entry);
  }

  private static ProcessModel withSecurity(ProcessModel version, ModelEntry entry) {
    version.setSecurity(security(entry.roleMap));
    return version;
  }

  private static Security security(ProcessRoleMap roleMap) {
    Security security = new Security();
    security.setNative(roleMap);
    return security;
  }

  /** The id of the model whose latest version has a node defining the event, or null. */
  private Long findEvent(String eventPersistentId) {
    for (Long id : models.getIds()) {
      List<ProcessModel> versions = models.get(id).versions;
      for (ProcessNode node : versions.get(versions.size() - 1).getProcessNodes()) {
        if (Arrays.asList(node.getEvents()).contains(eventPersistentId)) {
          return id;
        }
      }
    }
    return null;
  }
}
