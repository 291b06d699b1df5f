/* Stand-in for the server platform (not part of ix): UI containers in a table of the in-memory primary data source, shared by
 * the Tempo and task report services. Changes are tracked as RDBMS transactions (as TempoReport or TaskReport). */
package com.torneno.uicontainer.service;

import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.rdbms.hb.SecuredEntityStore;
import com.torneno.security.acl.RoleMap;
import com.torneno.security.acl.Roles;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.uicontainer.TaskReport;
import com.torneno.uicontainer.UiContainer;

import java.util.Map;

public class UiContainerServiceImpl implements UiContainerService {
  final SecuredEntityStore<UiContainer> store;

  public UiContainerServiceImpl(ServiceContextProvider scp) {
    store = new SecuredEntityStore<>("report", uic -> uic.isTaskReport() ? TaskReport.QNAME : UiContainer.QNAME,
        () -> scp.get().getIdentity().getIdentity(), Roles.REPORT_ADMIN);
  }

  @Override
  public UiContainer get(Long id) throws ObjectNotFoundException {
    return store.get(id);
  }

  @Override
  public Long create(UiContainer uiContainer) {
    return store.create(uiContainer);
  }

  @Override
  public void update(UiContainer uiContainer) throws ObjectNotFoundException {
    store.update(uiContainer);
  }

  @Override
  public RoleMap getRoleMap(Long id) throws ObjectNotFoundException {
    return store.getRoleMap(id);
  }

  @Override
  public void setRoleMap(Long id, RoleMap roleMap) throws ObjectNotFoundException {
    store.setRoleMap(id, roleMap);
  }

  @Override
  public Map<Long, String> getUuidsFromIds(Long[] ids) {
    return store.getUuidsFromIds(ids);
  }

  @Override
  public Map<String, Long> getIdsFromUuids(String[] uuids) {
    return store.getIdsFromUuids(uuids);
  }

  @Override
  public Map<Long, String> getUiContainerUuidsFromIds(Long[] ids) {
    return store.getUuidsFromIds(ids);
  }

  @Override
  public Map<String, Long> getUiContainerIdsFromUuids(String[] uuids) {
    return store.getIdsFromUuids(uuids);
  }
}
