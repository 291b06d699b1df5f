/* Stand-in for the server platform (not part of ix): one kind of report (Tempo or task) among the UI containers of
 * UiContainerServiceImpl; a container of the other kind counts as missing. */
package com.torneno.uicontainer.service;

import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.rdbms.hb.EntityStore;
import com.torneno.rdbms.hb.SecuredEntityStore;
import com.torneno.security.acl.RoleMap;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.uicontainer.UiContainer;
import com.torneno.uicontainer.UiContainerPage;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

abstract class ReportServiceBase {
  private final SecuredEntityStore<UiContainer> store;
  private final boolean taskReports;

  ReportServiceBase(UiContainerServiceImpl uiContainerService, boolean taskReports) {
    this.store = uiContainerService.store;
    this.taskReports = taskReports;
  }

  public UiContainer get(Long id) throws ObjectNotFoundException {
    UiContainer uiContainer = store.get(id);
    if (uiContainer.isTaskReport() != taskReports) {
      throw EntityStore.notFound(taskReports ? "task report" : "Tempo report", id);
    }
    return uiContainer;
  }

  public Collection<UiContainer> get(Set<Long> ids) {
    return ofKind(store.get(ids));
  }

  public Long create(UiContainer uiContainer) {
    uiContainer.setTaskReport(taskReports);
    return store.create(uiContainer);
  }

  public void update(UiContainer uiContainer) throws ObjectNotFoundException {
    get(uiContainer.getId());
    uiContainer.setTaskReport(taskReports);
    store.update(uiContainer);
  }

  public RoleMap getRoleMap(Long id) throws ObjectNotFoundException {
    return get(id).getRoleMap();
  }

  public void setRoleMap(Long id, RoleMap roleMap) throws ObjectNotFoundException {
    get(id);
    store.setRoleMap(id, roleMap);
  }

  public long count() {
    return ofKind(store.getAll()).size();
  }

  /** The page of reports, in id order; a batch size of -1 means all from the start index. */
  public UiContainerPage getAll(PagingInfo pagingInfo) {
    List<UiContainer> all = ofKind(store.getAll());
    int from = Math.min(pagingInfo.getStartIndex(), all.size());
    int to = pagingInfo.getBatchSize() < 0 ? all.size() : Math.min(all.size(), from + pagingInfo.getBatchSize());
    return new UiContainerPage(all.subList(from, to));
  }

  public Map<String, Long> getIdsFromUuids(String... uuids) {
    Map<String, Long> ids = store.getIdsFromUuids(uuids);
    Set<Long> ofKind = get(ids.values().stream().collect(Collectors.toSet())).stream().map(UiContainer::getId)
        .collect(Collectors.toSet());
    ids.values().retainAll(ofKind);
    return ids;
  }

  private List<UiContainer> ofKind(List<UiContainer> uiContainers) {
    return uiContainers.stream().filter(u -> u.isTaskReport() == taskReports).collect(Collectors.toList());
  }
}
