/* Stand-in for the server platform (not part of ix): the users and groups of one role of an access-control role map. */
package com.torneno.security.acl;

import com.torneno.type.refs.GroupRef;
import com.torneno.type.refs.UserRef;
import com.torneno.type.refs.UserRefs;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

public class RoleMapEntry implements Serializable {
  private final Role role;
  private final Set<String> usernames;
  private final Set<Long> groupIds;

  public RoleMapEntry(Role role, Set<UserRef> users, Set<GroupRef> groups) {
    this(users.stream().map(UserRefs.selectUsername::apply).collect(Collectors.toCollection(LinkedHashSet::new)),
        groups.stream().map(GroupRef::getId).collect(Collectors.toCollection(LinkedHashSet::new)), role);
  }

  RoleMapEntry(Set<String> usernames, Set<Long> groupIds, Role role) {
    this.role = role;
    this.usernames = usernames;
    this.groupIds = groupIds;
  }

  public Role getRole() {
    return role;
  }

  public Set<UserRef> getUsers() {
    return usernames.stream().map(UserRefs.fromUsername::apply).collect(Collectors.toCollection(LinkedHashSet::new));
  }

  public Set<Long> getGroupIds() {
    return Collections.unmodifiableSet(groupIds);
  }

  Set<String> getUsernames() {
    return usernames;
  }
}
