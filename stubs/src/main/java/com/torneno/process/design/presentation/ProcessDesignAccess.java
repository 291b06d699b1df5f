/* Stand-in for the server platform (not part of ix): the process modeler's helpers. */
package com.torneno.process.design.presentation;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ProcessDesignAccess {
  private ProcessDesignAccess() {
  }

  /** The context text of a report: its items ({type, id}) as "type:id", separated by commas. */
  public static String getLocalObjectString(JSONArray items, Locale locale) {
    List<String> parts = new ArrayList<>();
    for (int i = 0; i < items.length(); i++) {
      JSONObject item = items.getJSONObject(i);
      parts.add(item.opt("type") + ":" + item.opt("id"));
    }
    return String.join(",", parts);
  }
}
