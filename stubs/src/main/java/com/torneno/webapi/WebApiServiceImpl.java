/* Stand-in for the server platform (not part of ix): web APIs in a table of the in-memory primary data source, with their test
 * data by uuid. Changes are tracked as RDBMS transactions. */
package com.torneno.webapi;

import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.object.test.TestData;
import com.torneno.rdbms.hb.SecuredEntityStore;
import com.torneno.security.acl.RoleMap;
import com.torneno.security.acl.Roles;
import com.torneno.services.HostStore;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.type.cdt.WebApiRequest;

import java.util.Collection;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.namespace.QName;

public class WebApiServiceImpl implements WebApiService {
  private static final QName WEB_API_QNAME = new QName("http://www.appian.com/ae/types/2009", "WebApiEndpointDesignObject");

  private final SecuredEntityStore<WebApi> store;
  private final Map<String, TestData> testDataByUuid = new ConcurrentHashMap<>();

  public WebApiServiceImpl(ServiceContextProvider scp) {
    store = new SecuredEntityStore<>("web API", w -> WEB_API_QNAME, () -> scp.get().getIdentity().getIdentity(), Roles.WEB_API_ADMIN);
  }

  @Override
  public WebApi get(Long id) throws ObjectNotFoundException {
    return store.get(id);
  }

  @Override
  public Collection<WebApi> get(Set<Long> ids) {
    return store.get(ids);
  }

  @Override
  public Collection<WebApi> getAllWebApis() {
    return store.getAll();
  }

  @Override
  public long count() {
    return store.count();
  }

  @Override
  public synchronized Long createOrUpdate(WebApi webApi, WebApiRequest testRequest) {
    Long id;
    try {
      store.update(webApi);
      id = webApi.getId();
    } catch (ObjectNotFoundException e) {
      id = store.create(webApi);
    }
    if (testRequest != null) {
      testDataByUuid.put(webApi.getUuid(), new TestData(Collections.singletonList(testRequest.toTypedValue())));
    }
    return id;
  }

  @Override
  public Optional<TestData> loadTestData(String uuid, Locale locale) {
    return Optional.ofNullable(HostStore.copy(testDataByUuid.get(uuid)));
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
}
