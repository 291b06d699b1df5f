/* Stand-in for the server platform (not part of ix): an access-control role map (record types, reports, sites,
 * web APIs): an entry of users and groups per role. Immutable; changed through its builder. */
package com.torneno.security.acl;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class RoleMap implements Serializable {
  private final Map<Role, RoleMapEntry> entriesByRole;

  private RoleMap(Map<Role, RoleMapEntry> entriesByRole) {
    this.entriesByRole = entriesByRole;
  }

  public static Builder builder() {
    return new Builder();
  }

  /** A builder that starts from the entries of the given map. */
  public static Builder builder(RoleMap base) {
    Builder builder = new Builder();
    builder.entries.putAll(base.entriesByRole);
    return builder;
  }

  public Map<Role, RoleMapEntry> getEntriesByRole() {
    return Collections.unmodifiableMap(entriesByRole);
  }

  public static final class Builder {
    private final Map<Role, RoleMapEntry> entries = new LinkedHashMap<>();

    private Builder() {
    }

    /** Sets the entries, replacing those of the same roles. */
    public Builder entries(RoleMapEntry... roleMapEntries) {
      for (RoleMapEntry e : roleMapEntries) {
        entries.put(e.getRole(), e);
      }
      return this;
    }

    public Builder removeUser(Role role, String username) {
      RoleMapEntry e = entries.get(role);
      if (e != null) {
        Set<String> usernames = new LinkedHashSet<>(e.getUsernames());
        usernames.remove(username);
        entries.put(role, new RoleMapEntry(usernames, new LinkedHashSet<>(e.getGroupIds()), role));
      }
      return this;
    }

    public RoleMap build() {
      return new RoleMap(new LinkedHashMap<>(entries));
    }
  }
}
