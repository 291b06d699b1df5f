/* Stand-in for the server platform (not part of ix): the groups, their members, administrators and membership rules,
 * in memory (the K engine is not rebuilt); each change is reported to the K tracked-changes listeners. Serves both
 * GroupService and ExtendedGroupService. */
package com.torneno.ag;

import com.torneno.common.paging.IdBookmark;
import com.torneno.common.paging.ResultPageWithBookmark;
import com.torneno.kougar.mapper.returns.KTxnOp;
import com.torneno.kougar.mapper.returns.ReturnConversionMap;
import com.torneno.services.HostStore;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.exceptions.InvalidGroupException;
import com.torneno.suiteapi.common.exceptions.InvalidUserException;
import com.torneno.suiteapi.common.exceptions.RecursiveRelationshipException;
import com.torneno.suiteapi.personalization.Group;
import com.torneno.suiteapi.personalization.GroupType;
import com.torneno.suiteapi.personalization.GroupTypeServiceImpl;
import com.torneno.suiteapi.personalization.RuleSet;
import com.torneno.suiteapi.personalization.UserDirectory;
import com.torneno.type.AppianTypeLong;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

public class ExtendedGroupServiceImpl implements ExtendedGroupService {
  private static class GroupRecord implements Serializable {
    Group group;
    final Set<String> memberUsers = new LinkedHashSet<>();
    final Set<Long> memberGroups = new LinkedHashSet<>();
    final Set<String> adminUsers = new LinkedHashSet<>();
    final Set<Long> adminGroups = new LinkedHashSet<>();
    RuleSet ruleSet;
  }

  private final HostStore<GroupRecord> store = new HostStore<>();
  private final GroupTypeServiceImpl groupTypes;
  private final UserDirectory users;

  public ExtendedGroupServiceImpl(GroupTypeServiceImpl groupTypes, UserDirectory users) {
    this.groupTypes = groupTypes;
    this.users = users;
  }

  private GroupRecord record(Long groupId) throws InvalidGroupException {
    GroupRecord record = store.get(groupId);
    if (record == null) {
      throw new InvalidGroupException("No group with id " + groupId);
    }
    return record;
  }

  private void save(GroupRecord record) {
    store.put(record.group.getId(), record.group.getUuid(), record);
    ReturnConversionMap.trackChange(KTxnOp.KTxnOpType.UPSERT, AppianTypeLong.GROUP, record.group.getUuid(), null);
  }

  @Override
  public Group getGroup(Long id) throws InvalidGroupException {
    return record(id).group;
  }

  @Override
  public synchronized Long createGroup(Group group) throws AppianException {
    checkTypeAndParent(group);
    Long id = store.newId();
    group.setId(id);
    group.setUuid(HostStore.uuidOrNew(group.getUuid()));
    GroupRecord record = new GroupRecord();
    record.group = group;
    if (group.getCreator() != null) {
      record.adminUsers.add(group.getCreator());
    }
    save(record);
    return id;
  }

  @Override
  public synchronized void updateGroup(Group group) throws AppianException {
    GroupRecord record = record(group.getId());
    checkTypeAndParent(group);
    group.setUuid(record.group.getUuid());
    record.group = group;
    save(record);
  }

  private void checkTypeAndParent(Group group) throws AppianException {
    groupTypes.getGroupType(group.getGroupTypeId());
    Long parentId = group.getParentId();
    if (parentId != null && !Group.NULL_PARENT_ID.equals(parentId)) {
      record(parentId);
    }
  }

  @Override
  public synchronized void removeAdminUsers(String[] usernames, Long groupId) throws InvalidGroupException {
    GroupRecord record = record(groupId);
    record.adminUsers.removeAll(Arrays.asList(usernames));
    save(record);
  }

  @Override
  public synchronized void updateRuleSetForGroup(RuleSet ruleSet) throws InvalidGroupException {
    GroupRecord record = record(ruleSet.getGroupId());
    record.ruleSet = ruleSet;
    save(record);
  }

  @Override
  public GroupAndDirectReferences getGroupAndDirectReferences(Long groupId) throws InvalidGroupException {
    return toReferences(record(groupId));
  }

  private static GroupAndDirectReferences toReferences(GroupRecord record) {
    return new GroupAndDirectReferences(record.group, record.memberGroups.toArray(new Long[0]),
        record.adminGroups.toArray(new Long[0]), record.ruleSet);
  }

  @Override
  public GroupAndDirectReferences[] getValidGroupsAndDirectReferencesForUuids(String[] uuids) {
    List<GroupAndDirectReferences> result = new ArrayList<>();
    for (String uuid : uuids) {
      GroupRecord record = store.get(store.getId(uuid));
      if (record != null) {
        result.add(toReferences(record));
      }
    }
    return result.toArray(new GroupAndDirectReferences[0]);
  }

  @Override
  public String[] getDirectAdminUsernames(Long groupId) throws InvalidGroupException {
    return record(groupId).adminUsers.toArray(new String[0]);
  }

  @Override
  public synchronized void addMemberUsers(String[] usernames, Long groupId) throws InvalidUserException, InvalidGroupException {
    GroupRecord record = record(groupId);
    checkUsers(usernames);
    record.memberUsers.addAll(Arrays.asList(usernames));
    save(record);
  }

  @Override
  public synchronized void addMemberGroups(Long[] memberGroupIds, Long groupId)
      throws InvalidGroupException, RecursiveRelationshipException {
    GroupRecord record = record(groupId);
    for (Long memberId : memberGroupIds) {
      if (memberId.equals(groupId) || isMemberOf(groupId, memberId)) {
        throw new RecursiveRelationshipException("Group " + memberId + " contains group " + groupId);
      }
      record.memberGroups.add(memberId);
    }
    save(record);
  }

  /** Whether group is a direct or indirect member of container. */
  private boolean isMemberOf(Long group, Long container) throws InvalidGroupException {
    Deque<Long> toVisit = new ArrayDeque<>(record(container).memberGroups);
    Set<Long> seen = new LinkedHashSet<>();
    while (!toVisit.isEmpty()) {
      Long id = toVisit.pop();
      if (id.equals(group)) {
        return true;
      }
      if (seen.add(id)) {
        toVisit.addAll(record(id).memberGroups);
      }
    }
    return false;
  }

  @Override
  public synchronized void setRoleMap(Long groupId, GroupRoleMap roleMap) throws InvalidUserException, InvalidGroupException {
    GroupRecord record = record(groupId);
    String[] usernames = roleMap.getUsers();
    checkUsers(usernames);
    Long[] groupIds = roleMap.getGroups();
    for (Long adminGroupId : groupIds) {
      record(adminGroupId);
    }
    record.adminUsers.clear();
    record.adminUsers.addAll(Arrays.asList(usernames));
    record.adminGroups.clear();
    record.adminGroups.addAll(Arrays.asList(groupIds));
    save(record);
  }

  private void checkUsers(String[] usernames) throws InvalidUserException {
    for (String username : usernames) {
      if (!users.exists(username)) {
        throw new InvalidUserException("No user " + username);
      }
    }
  }

  @Override
  public ResultPageWithBookmark getTrackedGroups(IdBookmark bookmark, int pageSize) {
    return page(store.getIds(), bookmark, pageSize, id -> toReferences(store.get(id)), new GroupAndDirectReferences[0]);
  }

  @Override
  public ResultPageWithBookmark getTrackedGroupTypes(IdBookmark bookmark, int pageSize) {
    return page(groupTypes.getIds(), bookmark, pageSize, id -> {
      try {
        return groupTypes.getGroupType(id);
      } catch (AppianException e) {
        throw new IllegalStateException(e);
      }
    }, new GroupType[0]);
  }

  private static <T> ResultPageWithBookmark page(List<Long> ids, IdBookmark bookmark, int pageSize, Function<Long, T> load, T[] type) {
    long after = bookmark == null ? 0L : bookmark.getId();
    List<Long> remaining = new ArrayList<>();
    for (Long id : ids) {
      if (id > after) {
        remaining.add(id);
      }
    }
    remaining.sort(null);
    List<T> results = new ArrayList<>();
    long last = after;
    for (Long id : remaining.subList(0, Math.min(pageSize, remaining.size()))) {
      results.add(load.apply(id));
      last = id;
    }
    ResultPageWithBookmark page = new ResultPageWithBookmark();
    page.setResults(results.toArray(type));
    page.setAvailableItems(remaining.size());
    page.setBookmark(new IdBookmark(last));
    return page;
  }

  /** The id of the group with the uuid, or null. */
  public Long getId(String uuid) {
    return store.getId(uuid);
  }

  /** The uuid of the group with the id, or null. */
  public String getUuid(Long id) {
    return store.getUuid(id);
  }
}
