/* Stand-in for the server platform (not part of ix): the forums service in memory: forums by id and uuid, with their
 * role maps. It acts for the administrator (a new forum gets the administrator as its administrator). */
package com.torneno.suiteapi.forums;

import com.torneno.kougar.mapper.returns.KTxnOp;
import com.torneno.kougar.mapper.returns.ReturnConversionMap;
import com.torneno.security.SecurityConstants;
import com.torneno.services.HostStore;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.type.AppianTypeLong;

import java.util.HashMap;
import java.util.Map;

public class DiscussionMetadataCoreServiceImpl implements DiscussionMetadataCoreService {
  private final HostStore<Forum> forums = new HostStore<>();
  private final Map<Long, ForumsRoleMap> roleMaps = new HashMap<>();

  @Override
  public synchronized Forum getForum(Long id) throws InvalidForumException {
    check(id);
    return forums.get(id);
  }

  @Override
  public synchronized Long createForum(Forum forum) throws AppianException {
    String uuid = HostStore.uuidOrNew(forum.getUuid());
    if (forums.getId(uuid) != null) {
      throw new AppianException("A forum with the uuid " + uuid + " exists already");
    }
    Long id = forums.newId();
    forum.setId(id);
    forum.setUuid(uuid);
    forums.put(id, uuid, forum);
    ForumsRoleMap roleMap = new ForumsRoleMap();
    roleMap.setAdministrators(new String[] {SecurityConstants.ADMIN_USERNAME});
    roleMaps.put(id, roleMap);
    changed(id);
    return id;
  }

  @Override
  public synchronized void updateForum(Forum forum) throws InvalidForumException {
    check(forum.getId());
    forums.put(forum.getId(), forum.getUuid() == null ? forums.getUuid(forum.getId()) : forum.getUuid(), forum);
    changed(forum.getId());
  }

  @Override
  public synchronized ForumsRoleMap getRoleMapForForum(Long id) throws InvalidForumException {
    check(id);
    return HostStore.copy(roleMaps.get(id));
  }

  @Override
  public synchronized void setRoleMapForForum(Long id, ForumsRoleMap roleMap) throws InvalidForumException {
    check(id);
    roleMaps.put(id, HostStore.copy(roleMap));
    changed(id);
  }

  /** The id of the forum with the uuid, or null. */
  public synchronized Long getIdByUuid(String uuid) {
    return forums.getId(uuid);
  }

  /** Reports the change of a forum to the K tracked-changes listeners (the change logs among them). */
  private void changed(Long id) {
    ReturnConversionMap.trackChange(KTxnOp.KTxnOpType.UPSERT, AppianTypeLong.FORUM, forums.getUuid(id), null);
  }

  private void check(Long id) throws InvalidForumException {
    if (!forums.contains(id)) {
      throw new InvalidForumException("No forum has the id " + id);
    }
  }
}
