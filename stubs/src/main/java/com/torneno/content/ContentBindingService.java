/* Stand-in for the server platform (not part of ix): the "content-binding-service": ids of content objects and data
 * stores (which are content objects) to uuids and back, from the content service. */
package com.torneno.content;

import com.torneno.ix.binding.BindingService;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;

import java.util.HashMap;
import java.util.Map;

public class ContentBindingService implements BindingService {
  private final ContentService cs;

  public ContentBindingService(ContentService cs) {
    this.cs = cs;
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
          uuids[i] = cs.getVersion((Long) e.getValue()[i], ContentConstants.VERSION_CURRENT).getUuid();
        } catch (InvalidContentException notFound) {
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
        ids[i] = cs.getIdByUuid((String) e.getValue()[i]);
      }
      result.put(e.getKey(), (I[]) ids);
    }
    return result;
  }
}
