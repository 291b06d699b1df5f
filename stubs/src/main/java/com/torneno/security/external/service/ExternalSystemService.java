/* Stand-in for the server platform (not part of ix): the third-party credentials service. */
package com.torneno.security.external.service;

import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.security.external.ExternalSystem;
import com.torneno.security.external.SecuredAttribute;

import java.util.Map;

public interface ExternalSystemService {
  ExternalSystem get(Long id) throws ObjectNotFoundException;

  ExternalSystem getByKey(String key) throws ObjectNotFoundException;

  ExternalSystem getByName(String name) throws ObjectNotFoundException;

  Long create(ExternalSystem externalSystem);

  void update(ExternalSystem externalSystem) throws ObjectNotFoundException;

  /** Stores the system-wide value of the credential field. */
  void storeSystemSecuredValue(SecuredAttribute attribute, String value);

  void deleteSystemSecuredValue(SecuredAttribute attribute);

  Map<Long, String> getUuidsFromIds(Long[] ids);

  Map<String, Long> getIdsFromUuids(String[] uuids);
}
