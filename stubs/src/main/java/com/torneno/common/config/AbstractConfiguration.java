/* Stand-in for the server platform (not part of ix): a configuration read from the System properties
 * "<configName>.<key>" (so the start or a test can set them); a key that is not set gives the default the caller names. */
package com.torneno.common.config;

import com.atlassian.core.util.DateUtils;

public abstract class AbstractConfiguration {
  private final String configName;

  protected AbstractConfiguration(String configName) {
    this.configName = configName;
  }

  /** The flag (reload on change, in the platform) does not matter here: System properties are read on every call. */
  protected AbstractConfiguration(String configName, boolean reloadable) {
    this(configName);
  }

  protected String getString(String key, String defaultValue) {
    return System.getProperty(configName + "." + key, defaultValue);
  }

  protected int getInt(String key, int defaultValue) {
    String value = getString(key, null);
    return value == null ? defaultValue : Integer.parseInt(value.trim());
  }

  protected boolean getBoolean(String key, boolean defaultValue) {
    String value = getString(key, null);
    return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
  }

  /** A duration set as a number of the given units; answers milliseconds. */
  protected long getDuration(String key, DateUtils.Duration unit, long defaultMs) {
    String value = getString(key, null);
    return value == null ? defaultMs : Long.parseLong(value.trim()) * unit.getMilliseconds();
  }
}
