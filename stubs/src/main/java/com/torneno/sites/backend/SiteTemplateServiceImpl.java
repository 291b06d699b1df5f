/* Stand-in for the server platform (not part of ix): sites in a table of the in-memory primary data source. Changes are tracked
 * as RDBMS transactions. */
package com.torneno.sites.backend;

import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.rdbms.hb.SecuredEntityStore;
import com.torneno.security.acl.RoleMap;
import com.torneno.security.acl.Roles;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.sites.SiteTemplate;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

public class SiteTemplateServiceImpl implements SiteTemplateService {
  private static final QName SITE_QNAME = new QName("http://www.appian.com/ae/types/2009", "SiteDesignObject");

  private final SecuredEntityStore<SiteTemplate> store;

  public SiteTemplateServiceImpl(ServiceContextProvider scp) {
    store = new SecuredEntityStore<>("site", s -> SITE_QNAME, () -> scp.get().getIdentity().getIdentity(), Roles.SITE_ADMIN);
  }

  @Override
  public SiteTemplate get(Long id) throws ObjectNotFoundException {
    return store.get(id);
  }

  @Override
  public Collection<SiteTemplate> get(Set<Long> ids) {
    return store.get(ids);
  }

  @Override
  public Collection<SiteTemplate> getAll() {
    return store.getAll();
  }

  @Override
  public long count() {
    return store.count();
  }

  @Override
  public Long create(SiteTemplate site) {
    return store.create(site);
  }

  @Override
  public void update(SiteTemplate site) throws ObjectNotFoundException {
    store.update(site);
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
