/* Stand-in for the server platform (not part of ix): the security of a content object: its roles, whether it is
 * public, and its security bits. */
package com.torneno.suiteapi.content;

import com.torneno.suiteapi.common.Role;
import com.torneno.suiteapi.common.RoleMap;

import java.io.Serializable;
import java.util.Arrays;

public class ContentRoleMap extends RoleMap implements Serializable {
  private static final String ADMINISTRATORS = "administrators";
  private static final String AUTHORS = "authors";
  private static final String READERS = "readers";
  private static final String DENY_ADMINISTRATORS = "denyAdministrators";
  private static final String DENY_AUTHORS = "denyAuthors";
  private static final String DENY_READERS = "denyReaders";

  private boolean isPublic;
  private int security;

  public ContentRoleMap() {
  }

  @Override
  public ContentRole[] getRoles() {
    Role[] roles = super.getRoles();
    ContentRole[] contentRoles = new ContentRole[roles == null ? 0 : roles.length];
    for (int i = 0; i < contentRoles.length; i++) {
      contentRoles[i] = roles[i] instanceof ContentRole ? (ContentRole) roles[i] : new ContentRole(roles[i]);
    }
    return contentRoles;
  }

  public boolean isPublic() {
    return isPublic;
  }

  public void setPublic(boolean isPublic) {
    this.isPublic = isPublic;
  }

  public int getSecurity() {
    return security;
  }

  public void setSecurity(int security) {
    this.security = security;
  }

  public void addAdministrators(String[] usernames) {
    changeUsers(ADMINISTRATORS, usernames, true);
  }

  public void removeAdministrators(String[] usernames) {
    changeUsers(ADMINISTRATORS, usernames, false);
  }

  public void addAuthors(String[] usernames) {
    changeUsers(AUTHORS, usernames, true);
  }

  public void addReaders(String[] usernames) {
    changeUsers(READERS, usernames, true);
  }

  public void addDenyAdministrators(String[] usernames) {
    changeUsers(DENY_ADMINISTRATORS, usernames, true);
  }

  public void addDenyAuthors(String[] usernames) {
    changeUsers(DENY_AUTHORS, usernames, true);
  }

  public void addDenyReaders(String[] usernames) {
    changeUsers(DENY_READERS, usernames, true);
  }

  /** Adds the users to (or removes them from) the named role, creating the role when adding. */
  private void changeUsers(String roleName, String[] usernames, boolean add) {
    ContentRole[] roles = getRoles();
    ContentRole role = null;
    for (ContentRole r : roles) {
      if (roleName.equals(r.getName())) {
        role = r;
      }
    }
    if (role == null) {
      if (!add) {
        return;
      }
      role = new ContentRole(roleName);
      roles = Arrays.copyOf(roles, roles.length + 1);
      roles[roles.length - 1] = role;
    }
    if (add) {
      role.getUsernames().addAll(Arrays.asList(usernames));
    } else {
      role.getUsernames().removeAll(Arrays.asList(usernames));
    }
    setRoles(roles);
  }
}
