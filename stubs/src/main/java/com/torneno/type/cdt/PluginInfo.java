/* Stand-in for the server platform (not part of ix): an installed plug-in, known by its key. */
package com.torneno.type.cdt;

import java.io.Serializable;

public class PluginInfo implements Serializable {
  private final String key;

  public PluginInfo(String key) {
    this.key = key;
  }

  public String getKey() {
    return key;
  }
}
