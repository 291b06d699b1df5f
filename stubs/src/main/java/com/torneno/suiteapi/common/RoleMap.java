/* Stand-in for the server platform (not part of ix): the roles of an object's security (base of the content, forum,
 * page, portlet, process and group role maps). ix binds its users and groups with its RoleMapBinder. */
package com.torneno.suiteapi.common;

import com.torneno.ix.binding.BreadcrumbText;
import com.torneno.ix.data.binders.RoleMapBinder;
import com.torneno.ix.refs.ComplexForeignKey;
import com.torneno.ix.refs.ForeignKeyCustomBinder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@ComplexForeignKey(nullable = true, breadcrumb = BreadcrumbText.SKIP)
@ForeignKeyCustomBinder(binder = RoleMapBinder.class)
public class RoleMap implements Serializable {
  private Role[] roles = new Role[0];

  public Role[] getRoles() {
    return roles;
  }

  public void setRoles(Role[] roles) {
    this.roles = roles;
  }

  /** Adds the users and groups of the other map's roles to the roles of the same name here (adding missing roles). */
  public void mergeWith(RoleMap other) {
    List<Role> merged = new ArrayList<>(Arrays.asList(getRoles()));
    for (Role role : other.getRoles()) {
      Role mine = merged.stream().filter(r -> r.getName() != null && r.getName().equals(role.getName())).findFirst().orElse(null);
      if (mine == null) {
        merged.add(role);
      } else {
        mine.getUsernames().addAll(role.getUsernames());
        mine.getGroupIds().addAll(role.getGroupIds());
        mine.getUserUuids().addAll(role.getUserUuids());
        mine.getGroupUuids().addAll(role.getGroupUuids());
      }
    }
    setRoles(merged.toArray(new Role[0]));
  }
}
