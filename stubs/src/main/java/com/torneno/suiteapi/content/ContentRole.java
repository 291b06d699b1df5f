/* Stand-in for the server platform (not part of ix): a role of a content role map (administrators, authors, readers and
 * their deny counterparts). */
package com.torneno.suiteapi.content;

import com.torneno.suiteapi.common.Role;

public class ContentRole extends Role {
  public ContentRole() {
  }

  public ContentRole(String name) {
    super(name, new String[0], new Long[0]);
  }

  public ContentRole(Role role) {
    super(role.getName(), role.getUsernames(), role.getGroupIds(), role.getUserUuids(), role.getGroupUuids());
  }
}
