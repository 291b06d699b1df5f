/* Stand-in for the server platform (not part of ix): a table whose rows carry role maps. The creator of a row is its
 * administrator until the role map is set. */
package com.torneno.rdbms.hb;

import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.security.acl.Role;
import com.torneno.security.acl.RoleMap;
import com.torneno.security.acl.RoleMapEntry;
import com.torneno.type.refs.GroupRef;
import com.torneno.type.refs.UserRef;
import com.torneno.type.refs.UserRefs;

import java.util.Collections;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.xml.namespace.QName;

public class SecuredEntityStore<T extends SecuredEntity> extends EntityStore<T> {
  private final Role adminRole;

  public SecuredEntityStore(String kind, Function<T, QName> trackedAs, Supplier<String> currentUser, Role adminRole) {
    super(kind, trackedAs, currentUser);
    this.adminRole = adminRole;
  }

  @Override
  public synchronized Long create(T value) {
    UserRef creator = UserRefs.fromUsername.apply(currentUser.get());
    value.setRoleMap(RoleMap.builder()
        .entries(new RoleMapEntry(adminRole, Collections.singleton(creator), Collections.<GroupRef>emptySet()))
        .build());
    return super.create(value);
  }

  /** A value without role map keeps the stored one. */
  @Override
  public synchronized void update(T value) throws ObjectNotFoundException {
    if (value.getRoleMap() == null) {
      value.setRoleMap(getRoleMap(value.getId()));
    }
    super.update(value);
  }

  public RoleMap getRoleMap(Long id) throws ObjectNotFoundException {
    return get(id).getRoleMap();
  }

  public synchronized void setRoleMap(Long id, RoleMap roleMap) throws ObjectNotFoundException {
    T value = get(id);
    value.setRoleMap(roleMap);
    update(value);
  }
}
