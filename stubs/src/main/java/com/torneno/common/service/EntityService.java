/* Stand-in for the server platform (not part of ix): a service of entities with role maps, by id. */
package com.torneno.common.service;

import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.security.acl.RoleMap;

import java.util.Collection;
import java.util.Set;

public interface EntityService<T, I> {
  T get(I id) throws ObjectNotFoundException;

  /** The entities of the ids that exist. */
  Collection<T> get(Set<I> ids);

  I create(T entity);

  void update(T entity) throws ObjectNotFoundException;

  RoleMap getRoleMap(I id) throws ObjectNotFoundException;

  void setRoleMap(I id, RoleMap roleMap) throws ObjectNotFoundException;
}
