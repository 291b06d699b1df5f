/* Stand-in for the server platform (not part of ix): the extended group service (direct references, members,
 * administrators, and the tracked groups and group types paged by id bookmark). */
package com.torneno.ag;

import com.torneno.common.paging.IdBookmark;
import com.torneno.common.paging.ResultPageWithBookmark;
import com.torneno.suiteapi.common.exceptions.InvalidGroupException;
import com.torneno.suiteapi.common.exceptions.InvalidUserException;
import com.torneno.suiteapi.common.exceptions.RecursiveRelationshipException;
import com.torneno.suiteapi.personalization.GroupService;

public interface ExtendedGroupService extends GroupService {
  GroupAndDirectReferences getGroupAndDirectReferences(Long groupId) throws InvalidGroupException;

  /** The groups of the uuids that exist; unknown uuids are left out. */
  GroupAndDirectReferences[] getValidGroupsAndDirectReferencesForUuids(String[] uuids);

  String[] getDirectAdminUsernames(Long groupId) throws InvalidGroupException;

  void addMemberUsers(String[] usernames, Long groupId) throws InvalidUserException, InvalidGroupException;

  void addMemberGroups(Long[] memberGroupIds, Long groupId) throws InvalidGroupException, RecursiveRelationshipException;

  /** Replaces the administrators of the group. */
  void setRoleMap(Long groupId, GroupRoleMap roleMap) throws InvalidUserException, InvalidGroupException;

  /**
   * The groups with ids after the bookmark (from the first when it is null), at most pageSize of them; the available
   * items count all groups after the bookmark, the returned bookmark is the last id returned.
   */
  ResultPageWithBookmark getTrackedGroups(IdBookmark bookmark, int pageSize);

  /** The group types, paged as {@link #getTrackedGroups}. */
  ResultPageWithBookmark getTrackedGroupTypes(IdBookmark bookmark, int pageSize);
}
