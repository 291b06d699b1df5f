/* Stand-in for the server platform (not part of ix): converts between the ids of collaboration objects (knowledge
 * centers, folders, documents ...) and content ids. In the stand-in they are the same ids, so nothing changes. */
package com.torneno.content.util;

import com.torneno.suiteapi.common.LocalObject;

public final class CollabContentIdConverter {
  private CollabContentIdConverter() {
  }

  public static Object toContent(Long datatypeId, Object id) {
    return id;
  }

  public static Object toCollab(Long datatypeId, Object id) {
    return id;
  }

  public static void toContent(LocalObject localObject) {
  }

  public static void toCollab(LocalObject localObject) {
  }
}
