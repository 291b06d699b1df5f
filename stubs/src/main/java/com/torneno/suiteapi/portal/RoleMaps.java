/* Stand-in for the server platform (not part of ix): sets or removes the users of one named role of a role map. */
package com.torneno.suiteapi.portal;

import com.torneno.suiteapi.common.Role;
import com.torneno.suiteapi.common.RoleMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

final class RoleMaps {
  static final String ADMINISTRATOR = "administrator";
  static final String APPROVER = "approver";
  static final String EDITOR = "editor";
  static final String VIEWER = "viewer";

  private RoleMaps() {
  }

  static void setUsers(RoleMap roleMap, String roleName, String[] usernames) {
    replace(roleMap, roleName, new LinkedHashSet<>(Arrays.asList(usernames)));
  }

  static void removeUsers(RoleMap roleMap, String roleName, String[] usernames) {
    Set<String> kept = new LinkedHashSet<>();
    Role role = find(roleMap, roleName);
    if (role != null) {
      kept.addAll(role.getUsernames());
    }
    kept.removeAll(Arrays.asList(usernames));
    replace(roleMap, roleName, kept);
  }

  private static Role find(RoleMap roleMap, String roleName) {
    if (roleMap.getRoles() != null) {
      for (Role role : roleMap.getRoles()) {
        if (roleName.equals(role.getName())) {
          return role;
        }
      }
    }
    return null;
  }

  private static void replace(RoleMap roleMap, String roleName, Set<String> usernames) {
    Role old = find(roleMap, roleName);
    Long[] groupIds = old == null ? new Long[0] : old.getGroupIds().toArray(new Long[0]);
    List<Role> roles = new ArrayList<>();
    if (roleMap.getRoles() != null) {
      roles.addAll(Arrays.asList(roleMap.getRoles()));
    }
    roles.remove(old);
    roles.add(new Role(roleName, usernames.toArray(new String[0]), groupIds));
    roleMap.setRoles(roles.toArray(new Role[0]));
  }
}
