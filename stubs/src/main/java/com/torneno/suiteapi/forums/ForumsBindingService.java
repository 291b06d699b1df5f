/* Stand-in for the server platform (not part of ix): the "forums-binding-service": forum ids to uuids and back, from
 * the forums service. */
package com.torneno.suiteapi.forums;

import com.torneno.ix.binding.BindingService;
import com.torneno.services.ServiceContext;

import java.util.HashMap;
import java.util.Map;

public class ForumsBindingService implements BindingService {
  private final DiscussionMetadataCoreServiceImpl forums;

  public ForumsBindingService(DiscussionMetadataCoreServiceImpl forums) {
    this.forums = forums;
  }

  /** Binds the same for every caller. */
  @Override
  public void setServiceContext(ServiceContext sc) {
  }

  @Override
  @SuppressWarnings("unchecked")
  public <I, U> Map<String, U[]> bind(Map<String, I[]> ids) {
    Map<String, U[]> result = new HashMap<>();
    for (Map.Entry<String, I[]> e : ids.entrySet()) {
      String[] uuids = new String[e.getValue().length];
      for (int i = 0; i < uuids.length; i++) {
        try {
          uuids[i] = forums.getForum((Long) e.getValue()[i]).getUuid();
        } catch (InvalidForumException notFound) {
          uuids[i] = null;
        }
      }
      result.put(e.getKey(), (U[]) uuids);
    }
    return result;
  }

  @Override
  @SuppressWarnings("unchecked")
  public <I, U> Map<String, I[]> find(Map<String, U[]> uuids) {
    Map<String, I[]> result = new HashMap<>();
    for (Map.Entry<String, U[]> e : uuids.entrySet()) {
      Long[] ids = new Long[e.getValue().length];
      for (int i = 0; i < ids.length; i++) {
        ids[i] = forums.getIdByUuid((String) e.getValue()[i]);
      }
      result.put(e.getKey(), (I[]) ids);
    }
    return result;
  }
}
