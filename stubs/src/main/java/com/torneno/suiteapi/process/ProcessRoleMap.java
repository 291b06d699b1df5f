/* Stand-in for the server platform (not part of ix): the role map of a process model or folder. */
package com.torneno.suiteapi.process;

import com.torneno.suiteapi.common.Role;
import com.torneno.suiteapi.common.RoleMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ProcessRoleMap extends RoleMap {
  public static final String ADMIN_OWNERS = "adminOwners";
  public static final String EDITORS = "editors";
  public static final String INITIATORS = "initiators";
  public static final String MANAGERS = "managers";
  public static final String VIEWERS = "viewers";
  public static final String EXPLICIT_NON_VIEWERS = "explicitNonViewers";

  public ProcessRoleMap() {
  }

  public ProcessRoleMap(RoleMap roleMap) {
    setRoles(roleMap.getRoles());
  }

  public void addAdminOwners(String[] usernames) {
    role(ADMIN_OWNERS).getUsernames().addAll(Arrays.asList(usernames));
  }

  public void removeAdminOwners(String[] usernames) {
    role(ADMIN_OWNERS).getUsernames().removeAll(Arrays.asList(usernames));
  }

  public void addEditors(String[] usernames) {
    role(EDITORS).getUsernames().addAll(Arrays.asList(usernames));
  }

  public void addInitiators(String[] usernames) {
    role(INITIATORS).getUsernames().addAll(Arrays.asList(usernames));
  }

  public void addManagers(String[] usernames) {
    role(MANAGERS).getUsernames().addAll(Arrays.asList(usernames));
  }

  public void addViewers(String[] usernames) {
    role(VIEWERS).getUsernames().addAll(Arrays.asList(usernames));
  }

  public void addExplicitNonViewers(String[] usernames) {
    role(EXPLICIT_NON_VIEWERS).getUsernames().addAll(Arrays.asList(usernames));
  }

  /** The role of the given name, added empty when the map has none. */
  private Role role(String name) {
    List<Role> roles = getRoles() == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(getRoles()));
    for (Role role : roles) {
      if (name.equals(role.getName())) {
        return role;
      }
    }
    Role role = new Role(name, new String[0], new Long[0]);
    roles.add(role);
    setRoles(roles.toArray(new Role[0]));
    return role;
  }
}
