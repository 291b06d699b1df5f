/* Stand-in for the server platform (not part of ix): a portlet type and its string extensions (e.g. the
 * "portletIxHelperClass" that moves its portlets' extra data through a package). */
package com.torneno.suiteapi.portal;

import java.util.HashMap;
import java.util.Map;

public class PortletType {
  private final String id;
  private final Map<String, String> stringExtensions;

  public PortletType(String id, Map<String, String> stringExtensions) {
    this.id = id;
    this.stringExtensions = new HashMap<>(stringExtensions);
  }

  public String getId() {
    return id;
  }

  public String getStringExtension(String name) {
    return stringExtensions.get(name);
  }
}
