/* Stand-in for the server platform (not part of ix): the "forums-binding-service": forum ids to uuids and back, from
 * the forums service. */
package com.torneno.suiteapi.forums;

import com.torneno.services.HostBindingService;

public class ForumsBindingService extends HostBindingService {
  private final DiscussionMetadataCoreServiceImpl forums;

  public ForumsBindingService(DiscussionMetadataCoreServiceImpl forums) {
    this.forums = forums;
  }

  @Override
  protected String uuid(String typeKey, Object id) {
    try {
      return forums.getForum((Long) id).getUuid();
    } catch (InvalidForumException notFound) {
      return null;
    }
  }

  @Override
  protected Object id(String typeKey, String uuid) {
    return forums.getIdByUuid(uuid);
  }
}
