/* Stand-in for the server platform (not part of ix): the forums service. */
package com.torneno.suiteapi.forums;

import com.torneno.suiteapi.common.exceptions.AppianException;

public interface DiscussionMetadataCoreService {
  Forum getForum(Long id) throws InvalidForumException;

  /** Creates a forum; answers its id. */
  Long createForum(Forum forum) throws AppianException;

  void updateForum(Forum forum) throws InvalidForumException;

  ForumsRoleMap getRoleMapForForum(Long id) throws InvalidForumException;

  void setRoleMapForForum(Long id, ForumsRoleMap roleMap) throws InvalidForumException;
}
