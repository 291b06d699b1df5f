/* Stand-in for the server platform (not part of ix): JSON array helpers over org.json arrays. */
package com.torneno.type.json;

import org.json.JSONArray;

import java.text.ParseException;

public final class JsonArray {
  private JsonArray() {
  }

  public static Object newInstance() {
    return new JSONArray();
  }

  public static Object newInstance(String json) {
    try {
      return new JSONArray(json);
    } catch (ParseException e) {
      throw new IllegalArgumentException("Invalid JSON array: " + json, e);
    }
  }

  public static int length(Object a) {
    return ((JSONArray) a).length();
  }

  public static Object get(Object a, int index) {
    return ((JSONArray) a).get(index);
  }

  public static void put(Object a, Object value) {
    ((JSONArray) a).put(value);
  }

  /** JSON text of an org.json array or a List. */
  public static String toString(Object a) {
    return JsonObject.toString(a);
  }
}
