/* Stand-in for the server platform (not part of ix): the "content-binding-service": ids of content objects and data
 * stores (which are content objects) to uuids and back, from the content service. */
package com.torneno.content;

import com.torneno.services.HostBindingService;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;

public class ContentBindingService extends HostBindingService {
  private final ContentService cs;

  public ContentBindingService(ContentService cs) {
    this.cs = cs;
  }

  @Override
  protected String uuid(String typeKey, Object id) {
    try {
      return cs.getVersion((Long) id, ContentConstants.VERSION_CURRENT).getUuid();
    } catch (InvalidContentException notFound) {
      return null;
    }
  }

  @Override
  protected Object id(String typeKey, String uuid) {
    return cs.getIdByUuid(uuid);
  }
}
