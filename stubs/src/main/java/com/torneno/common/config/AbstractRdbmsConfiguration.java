/* Stand-in for the server platform (not part of ix): a configuration kept in the primary database, here a key/value
 * map per configuration name held in memory (shared by all instances of that name). */
package com.torneno.common.config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class AbstractRdbmsConfiguration {
  private static final Map<String, Map<String, String>> TABLES = new ConcurrentHashMap<>();

  private final Map<String, String> properties;

  /** The flag (reload on change, in the platform) does not matter here: the map is read on every call. */
  protected AbstractRdbmsConfiguration(String configName, boolean reloadable) {
    properties = TABLES.computeIfAbsent(configName, n -> new ConcurrentHashMap<>());
  }

  protected int getInt(String key, int defaultValue) {
    String value = properties.get(key);
    return value == null ? defaultValue : Integer.parseInt(value);
  }

  protected void setProperty(String key, int value) {
    properties.put(key, String.valueOf(value));
  }

  protected void clearProperty(String key) {
    properties.remove(key);
  }
}
