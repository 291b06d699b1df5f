/* Stand-in for the server platform (not part of ix): the site service. */
package com.torneno.sites.backend;

import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.security.acl.RoleMap;
import com.torneno.sites.SiteTemplate;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public interface SiteTemplateService {
  SiteTemplate get(Long id) throws ObjectNotFoundException;

  Collection<SiteTemplate> get(Set<Long> ids);

  Collection<SiteTemplate> getAll();

  long count();

  Long create(SiteTemplate site);

  void update(SiteTemplate site) throws ObjectNotFoundException;

  RoleMap getRoleMap(Long id) throws ObjectNotFoundException;

  void setRoleMap(Long id, RoleMap roleMap) throws ObjectNotFoundException;

  Map<Long, String> getUuidsFromIds(Long[] ids);

  Map<String, Long> getIdsFromUuids(String[] uuids);
}
