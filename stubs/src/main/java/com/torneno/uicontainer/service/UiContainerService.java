/* Stand-in for the server platform (not part of ix): the service over all UI containers (Tempo and task reports). */
package com.torneno.uicontainer.service;

import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.security.acl.RoleMap;
import com.torneno.uicontainer.UiContainer;

import java.util.Map;

public interface UiContainerService {
  UiContainer get(Long id) throws ObjectNotFoundException;

  Long create(UiContainer uiContainer);

  void update(UiContainer uiContainer) throws ObjectNotFoundException;

  RoleMap getRoleMap(Long id) throws ObjectNotFoundException;

  void setRoleMap(Long id, RoleMap roleMap) throws ObjectNotFoundException;

  Map<Long, String> getUuidsFromIds(Long[] ids);

  Map<String, Long> getIdsFromUuids(String[] uuids);

  Map<Long, String> getUiContainerUuidsFromIds(Long[] ids);

  Map<String, Long> getUiContainerIdsFromUuids(String[] uuids);
}
