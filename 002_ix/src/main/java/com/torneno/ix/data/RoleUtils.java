/*
 * Static helpers for role maps. One group builds content, application, forum, page, portal and
 * process role maps in which every role list is set to an empty array. The other converts between
 * the security layer's RoleMap and the set of Role values that hauls serialize: toRoleSet turns
 * user references into usernames, and toRoleMap turns usernames back into user references and
 * group ids into group references. merge combines two role sets by role name.
 */
package com.torneno.ix.data;

import com.torneno.security.acl.RoleMap;
import com.torneno.security.acl.RoleMapEntry;
import com.torneno.suiteapi.applications.ApplicationRoleMap;
import com.torneno.suiteapi.common.Role;
import com.torneno.suiteapi.content.ContentRoleMap;
import com.torneno.suiteapi.forums.ForumsRoleMap;
import com.torneno.suiteapi.portal.PageRoleMap;
import com.torneno.suiteapi.portal.PortalRoleMap;
import com.torneno.suiteapi.process.ProcessRoleMap;
import com.torneno.type.refs.GroupRef;
import com.torneno.type.refs.GroupRefs;
import com.torneno.type.refs.UserRef;
import com.torneno.type.refs.UserRefs;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class RoleUtils {

  public static ApplicationRoleMap emptyApplicationRoleMap() {
    ContentRoleMap contentRoleMap = emptyContentRoleMap();
    // Only the application variant sets the content map's security value to 1; emptyContentRoleMap
    // itself leaves it unset.
    contentRoleMap.setSecurity(1);
    ApplicationRoleMap appRoleMap = new ApplicationRoleMap();
    appRoleMap.setContentRoleMap(contentRoleMap);
    return appRoleMap;
  }

  public static ContentRoleMap emptyContentRoleMap() {
    ContentRoleMap contentRoleMap = new ContentRoleMap();
    // Each add call gets an empty array, so every allow and deny list exists but holds no users.
    String[] emptyUsers = new String[]{};
    // Allowers
    contentRoleMap.addAdministrators(emptyUsers);
    contentRoleMap.addAuthors(emptyUsers);
    contentRoleMap.addReaders(emptyUsers);
    // Deny
    contentRoleMap.addDenyAdministrators(emptyUsers);
    contentRoleMap.addDenyAuthors(emptyUsers);
    contentRoleMap.addDenyReaders(emptyUsers);
    return contentRoleMap;
  }

  public static ForumsRoleMap emptyForumsRoleMap() {
    ForumsRoleMap forumsRoleMap = new ForumsRoleMap();
    String[] emptyUsers = new String[]{};

    forumsRoleMap.setAdministrators(emptyUsers);
    forumsRoleMap.setParticipants(emptyUsers);
    return forumsRoleMap;
  }

  public static PageRoleMap emptyPageRoleMap() {
    PageRoleMap pageRoleMap = new PageRoleMap();
    String[] emptyUsers = new String[]{};

    pageRoleMap.setAdministrators(emptyUsers);
    pageRoleMap.setApprovers(emptyUsers);
    pageRoleMap.setEditors(emptyUsers);
    pageRoleMap.setViewers(emptyUsers);
    return pageRoleMap;
  }

  public static PortalRoleMap emptyPortalRoleMap() {
    PortalRoleMap portalRoleMap = new PortalRoleMap();
    String[] emptyUsers = new String[]{};

    portalRoleMap.setAdministrators(emptyUsers);
    portalRoleMap.setEditors(emptyUsers);
    portalRoleMap.setViewers(emptyUsers);
    return portalRoleMap;
  }

  public static ProcessRoleMap emptyProcessRoleMap() {
    ProcessRoleMap processRoleMap = new ProcessRoleMap();
    String[] emptyUsers = new String[]{};

    processRoleMap.addAdminOwners(emptyUsers);
    processRoleMap.addEditors(emptyUsers);
    processRoleMap.addInitiators(emptyUsers);
    processRoleMap.addManagers(emptyUsers);
    processRoleMap.addViewers(emptyUsers);
    processRoleMap.addExplicitNonViewers(emptyUsers);
    return processRoleMap;
  }

  public static Set<Role> toRoleSet(RoleMap aclRm) {
    Set<Role> roleSet = Sets.newHashSet();
    // One Role is made per entry in the map, so a role with no entry is absent from the result.
    Set<Map.Entry<com.torneno.security.acl.Role, RoleMapEntry>> entries = aclRm.getEntriesByRole().entrySet();
    for (Map.Entry<com.torneno.security.acl.Role, RoleMapEntry> e: entries) {
      String roleName = e.getKey().getName();
      RoleMapEntry rme = e.getValue();
      // Usernames go into a hash set, so a user referenced twice in one entry appears once.
      Set<String> usernames = Sets.newHashSet(Iterables.transform(rme.getUsers(), UserRefs.selectUsername));
      Set<Long> groupIds = rme.getGroupIds();
      // The last two constructor arguments are null, so a round trip through toRoleMap keeps only
      // the name, usernames and group ids.
      Role r = new Role(roleName, usernames, groupIds, null, null);
      roleSet.add(r);
    }
    return roleSet;
  }

  public static RoleMap toRoleMap(Set<Role> roleSet) {
    RoleMap.Builder builder = RoleMap.builder();
    // roleSet must be non-null; callers pass an empty set for no roles, which gives a map built
    // with no entries.
    for (Role role: roleSet) {
      Set<UserRef> userRefs = Sets.newHashSet(Iterables.transform(role.getUsernames(), UserRefs.fromUsername));
      Set<GroupRef> groupRefs = Sets.newHashSet(Iterables.transform(role.getGroupIds(), GroupRefs.fromGroupId));
      // The role is looked up by its name, so the name in the Role must match a security role
      // name.
      RoleMapEntry rme = new RoleMapEntry(com.torneno.security.acl.Role.getRoleByName(role.getName()), userRefs, groupRefs);
      builder.entries(rme);
    }
    RoleMap aclRm = builder.build();
    return aclRm;
  }

  /** The roles of both sets; a role in both has the users and groups of both. */
  public static Set<Role> merge(Set<Role> existing, Set<Role> added) {
    Map<String, Role> byName = new LinkedHashMap<>();
    // Existing roles come before added ones, and the LinkedHashMap keeps the order in which each
    // name first appears.
    for (Role r : Iterables.concat(existing, added)) {
      Role m = byName.get(r.getName());
      // Example: existing {admin: users a} and added {admin: users b, viewer: users c} give admin
      // with users {a, b} and viewer with users {c}; Guava's Sets.union returns a view of both
      // sets rather than a new set.
      byName.put(r.getName(), m == null ? r : new Role(r.getName(), Sets.union(m.getUsernames(), r.getUsernames()),
          Sets.union(m.getGroupIds(), r.getGroupIds()), null, null));
    }
    return Sets.newLinkedHashSet(byName.values());
  }

}
