/* Stand-in for the server platform (not part of ix): the role map of a portal page (administrators, approvers,
 * editors, viewers). */
package com.torneno.suiteapi.portal;

import com.torneno.suiteapi.common.RoleMap;

public class PageRoleMap extends RoleMap {
  public PageRoleMap() {
  }

  public PageRoleMap(RoleMap roleMap) {
    setRoles(roleMap.getRoles());
  }

  public void setAdministrators(String[] usernames) {
    RoleMaps.setUsers(this, RoleMaps.ADMINISTRATOR, usernames);
  }

  public void setApprovers(String[] usernames) {
    RoleMaps.setUsers(this, RoleMaps.APPROVER, usernames);
  }

  public void setEditors(String[] usernames) {
    RoleMaps.setUsers(this, RoleMaps.EDITOR, usernames);
  }

  public void setViewers(String[] usernames) {
    RoleMaps.setUsers(this, RoleMaps.VIEWER, usernames);
  }

  public void removeAdministrators(String[] usernames) {
    RoleMaps.removeUsers(this, RoleMaps.ADMINISTRATOR, usernames);
  }
}
