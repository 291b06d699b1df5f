/* Stand-in for the server platform (not part of ix): JSON object helpers over org.json objects, and the writer of
 * maps and lists as JSON text. */
package com.torneno.type.json;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.ParseException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public final class JsonObject {
  private JsonObject() {
  }

  public static Object newJsonObject(String json) {
    try {
      return new JSONObject(json);
    } catch (ParseException e) {
      throw new IllegalArgumentException("Invalid JSON object: " + json, e);
    }
  }

  public static boolean has(Object o, String key) {
    return ((JSONObject) o).has(key);
  }

  /** The value; NoSuchElementException when there is none. */
  public static Object get(Object o, String key) {
    return ((JSONObject) o).get(key);
  }

  public static String optString(Object o, String key) {
    Object v = ((JSONObject) o).opt(key);
    return v == null || v == JSONObject.NULL ? null : v.toString();
  }

  public static Object optJsonObject(Object o, String key) {
    return ((JSONObject) o).optJSONObject(key);
  }

  public static Object optJsonArray(Object o, String key) {
    return ((JSONObject) o).optJSONArray(key);
  }

  /** Sets the value; a null value removes the key. */
  public static void put(Object o, String key, Object value) {
    if (value == null) {
      ((JSONObject) o).remove(key);
    } else {
      ((JSONObject) o).put(key, value);
    }
  }

  public static void remove(Object o, String key) {
    ((JSONObject) o).remove(key);
  }

  /** JSON text of an org.json object or array, a Map, a Collection or a plain value. */
  public static String toString(Object o) {
    StringBuilder sb = new StringBuilder();
    write(sb, o);
    return sb.toString();
  }

  private static void write(StringBuilder sb, Object o) {
    if (o == null || o == JSONObject.NULL) {
      sb.append("null");
    } else if (o instanceof JSONObject || o instanceof JSONArray || o instanceof Boolean) {
      sb.append(o);
    } else if (o instanceof Number) {
      sb.append(JSONObject.numberToString((Number) o));
    } else if (o instanceof Map) {
      sb.append('{');
      for (Iterator<? extends Map.Entry<?, ?>> it = ((Map<?, ?>) o).entrySet().iterator(); it.hasNext();) {
        Map.Entry<?, ?> e = it.next();
        sb.append(JSONObject.quote(String.valueOf(e.getKey()))).append(':');
        write(sb, e.getValue());
        sb.append(it.hasNext() ? "," : "");
      }
      sb.append('}');
    } else if (o instanceof Collection) {
      sb.append('[');
      for (Iterator<?> it = ((Collection<?>) o).iterator(); it.hasNext();) {
        write(sb, it.next());
        sb.append(it.hasNext() ? "," : "");
      }
      sb.append(']');
    } else {
      sb.append(JSONObject.quote(o.toString()));
    }
  }
}
