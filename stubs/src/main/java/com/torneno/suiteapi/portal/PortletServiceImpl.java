/* Stand-in for the server platform (not part of ix): the portlets, in memory (the K engine is not rebuilt); each change
 * is reported to the K tracked-changes listeners. The creator of a portlet is its administrator until the role map is set.
 * Beside each portlet it keeps the extra data and files that the portlet's type stores for it (see FolderPortletIxHelper). */
package com.torneno.suiteapi.portal;

import com.torneno.kougar.mapper.returns.KTxnOp;
import com.torneno.kougar.mapper.returns.ReturnConversionMap;
import com.torneno.services.HostStore;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.type.AppianTypeLong;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class PortletServiceImpl implements PortletService {
  private final HostStore<Portlet> store = new HostStore<>();
  private final ServiceContextProvider serviceContextProvider;
  /** Data a portlet type keeps beside a portlet's parameters: named values and named files. */
  private final Map<Long, Map<String, String>> extraData = new HashMap<>();
  private final Map<Long, Map<String, byte[]>> resources = new HashMap<>();

  public PortletServiceImpl(ServiceContextProvider serviceContextProvider) {
    this.serviceContextProvider = serviceContextProvider;
  }

  @Override
  public Portlet getPortlet(Long id) throws AppianException {
    Portlet portlet = store.get(id);
    if (portlet == null) {
      throw new AppianException("No portlet with id " + id);
    }
    return portlet;
  }

  @Override
  public synchronized Long createPortlet(Portlet portlet) {
    Long id = store.newId();
    portlet.setId(id);
    portlet.setUuid(HostStore.uuidOrNew(portlet.getUuid()));
    PortalRoleMap roleMap = new PortalRoleMap();
    roleMap.setAdministrators(new String[] {serviceContextProvider.get().getIdentity().getIdentity()});
    portlet.setRoleMap(roleMap);
    save(portlet);
    return id;
  }

  @Override
  public synchronized void updatePortlet(Portlet portlet) throws AppianException {
    Portlet stored = getPortlet(portlet.getId());
    portlet.setUuid(stored.getUuid());
    portlet.setRoleMap(stored.getRoleMap());
    save(portlet);
  }

  @Override
  public PortalRoleMap getRoleMapForPortlet(Long id) throws AppianException {
    return getPortlet(id).getRoleMap();
  }

  @Override
  public synchronized void setRoleMapForPortlet(Long id, PortalRoleMap roleMap) throws AppianException {
    Portlet stored = getPortlet(id);
    stored.setRoleMap(roleMap);
    save(stored);
  }

  private void save(Portlet portlet) {
    store.put(portlet.getId(), portlet.getUuid(), portlet);
    ReturnConversionMap.trackChange(KTxnOp.KTxnOpType.UPSERT, AppianTypeLong.PORTLET, portlet.getUuid(), null);
  }

  public Long getId(String uuid) {
    return store.getId(uuid);
  }

  public String getUuid(Long id) {
    return store.getUuid(id);
  }

  /** The named values a portlet type keeps for the portlet (a copy; empty when none). */
  public synchronized Map<String, String> getExtraData(Long id) throws AppianException {
    getPortlet(id);
    return new LinkedHashMap<>(extraData.getOrDefault(id, new LinkedHashMap<>()));
  }

  public synchronized void setExtraData(Long id, Map<String, String> data) throws AppianException {
    getPortlet(id);
    extraData.put(id, data == null ? new LinkedHashMap<>() : new LinkedHashMap<>(data));
  }

  /** The bytes of the named file a portlet type keeps for the portlet, or null. */
  public synchronized byte[] getResource(Long id, String name) throws AppianException {
    getPortlet(id);
    byte[] bytes = resources.getOrDefault(id, new HashMap<>()).get(name);
    return bytes == null ? null : bytes.clone();
  }

  public synchronized void setResource(Long id, String name, byte[] bytes) throws AppianException {
    getPortlet(id);
    resources.computeIfAbsent(id, k -> new HashMap<>()).put(name, bytes.clone());
  }
}
