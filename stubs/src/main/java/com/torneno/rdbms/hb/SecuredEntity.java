/* Stand-in for the server platform (not part of ix): a row that carries its own role map. */
package com.torneno.rdbms.hb;

import com.torneno.security.acl.RoleMap;

public interface SecuredEntity extends PersistentEntity {
  RoleMap getRoleMap();

  void setRoleMap(RoleMap roleMap);
}
