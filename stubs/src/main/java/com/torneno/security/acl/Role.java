/* Stand-in for the server platform (not part of ix): a role of an access-control role map, identified by its name. */
package com.torneno.security.acl;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Role implements Serializable {
  private static final Map<String, Role> ROLES = new ConcurrentHashMap<>();

  private final String name;

  private Role(String name) {
    this.name = name;
  }

  /** The role of that name (one instance per name). */
  public static Role getRoleByName(String name) {
    return ROLES.computeIfAbsent(name, Role::new);
  }

  public String getName() {
    return name;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Role && ((Role) o).name.equals(name);
  }

  @Override
  public int hashCode() {
    return name.hashCode();
  }

  @Override
  public String toString() {
    return name;
  }
}
