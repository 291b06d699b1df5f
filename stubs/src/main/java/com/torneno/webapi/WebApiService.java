/* Stand-in for the server platform (not part of ix): the web API service. */
package com.torneno.webapi;

import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.object.test.TestData;
import com.torneno.security.acl.RoleMap;
import com.torneno.type.cdt.WebApiRequest;

import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public interface WebApiService {
  WebApi get(Long id) throws ObjectNotFoundException;

  Collection<WebApi> get(Set<Long> ids);

  Collection<WebApi> getAllWebApis();

  long count();

  /** Creates the web API, or updates it when it has the id of a stored one; saves the request as its test data if given. */
  Long createOrUpdate(WebApi webApi, WebApiRequest testRequest);

  Optional<TestData> loadTestData(String uuid, Locale locale);

  RoleMap getRoleMap(Long id) throws ObjectNotFoundException;

  void setRoleMap(Long id, RoleMap roleMap) throws ObjectNotFoundException;

  Map<Long, String> getUuidsFromIds(Long[] ids);

  Map<String, Long> getIdsFromUuids(String[] uuids);
}
