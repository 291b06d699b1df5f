/* Stand-in for the server platform (not part of ix): the role map of a group, its administrators (one role). */
package com.torneno.ag;

import com.torneno.suiteapi.common.Role;
import com.torneno.suiteapi.common.RoleMap;

public class GroupRoleMap extends RoleMap {
  static final String ADMINISTRATOR = "administrator";

  public void setUsers(String[] usernames) {
    setAdministrators(usernames, getGroups());
  }

  public void setGroups(Long[] groupIds) {
    setAdministrators(getUsers(), groupIds);
  }

  String[] getUsers() {
    Role role = getAdministratorRole();
    return role == null ? new String[0] : role.getUsernames().toArray(new String[0]);
  }

  Long[] getGroups() {
    Role role = getAdministratorRole();
    return role == null ? new Long[0] : role.getGroupIds().toArray(new Long[0]);
  }

  private Role getAdministratorRole() {
    if (getRoles() != null) {
      for (Role role : getRoles()) {
        if (ADMINISTRATOR.equals(role.getName())) {
          return role;
        }
      }
    }
    return null;
  }

  private void setAdministrators(String[] usernames, Long[] groupIds) {
    setRoles(new Role[] {new Role(ADMINISTRATOR, usernames, groupIds)});
  }
}
