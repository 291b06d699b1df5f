/* Stand-in for the server platform (not part of ix): the security of a forum (administrators and participants). */
package com.torneno.suiteapi.forums;

import com.torneno.suiteapi.common.Role;
import com.torneno.suiteapi.common.RoleMap;

import java.io.Serializable;
import java.util.Arrays;

public class ForumsRoleMap extends RoleMap implements Serializable {
  private static final String ADMINISTRATORS = "administrators";
  private static final String PARTICIPANTS = "participants";

  public ForumsRoleMap() {
  }

  public ForumsRoleMap(RoleMap roleMap) {
    setRoles(roleMap.getRoles());
  }

  public void setAdministrators(String[] usernames) {
    role(ADMINISTRATORS).getUsernames().clear();
    role(ADMINISTRATORS).getUsernames().addAll(Arrays.asList(usernames));
  }

  public void removeAdministrators(String[] usernames) {
    role(ADMINISTRATORS).getUsernames().removeAll(Arrays.asList(usernames));
  }

  public void setParticipants(String[] usernames) {
    role(PARTICIPANTS).getUsernames().clear();
    role(PARTICIPANTS).getUsernames().addAll(Arrays.asList(usernames));
  }

  /** The named role, added when missing. */
  private Role role(String name) {
    Role[] roles = getRoles() == null ? new Role[0] : getRoles();
    for (Role r : roles) {
      if (name.equals(r.getName())) {
        return r;
      }
    }
    Role role = new Role(name, new String[0], new Long[0]);
    roles = Arrays.copyOf(roles, roles.length + 1);
    roles[roles.length - 1] = role;
    setRoles(roles);
    return role;
  }
}
