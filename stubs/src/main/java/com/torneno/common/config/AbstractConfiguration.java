/* Stand-in for the server platform (not part of ix): a configuration read from the System properties
 * "<configName>.<key>" (so the start or a test can set them); a key that is not set gives the default the caller names. */
package com.torneno.common.config;

import com.atlassian.core.util.DateUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

  /** A duration written as atlassian-core reads it: numbers each followed by a unit w, d, h, m or s ("1d 12h", "2s"); a
   * bare number counts in the given unit. Answers milliseconds. */
  protected long getDuration(String key, DateUtils.Duration unit, long defaultMs) {
    String value = getString(key, null);
    if (value == null) {
      return defaultMs;
    }
    String text = value.trim().toLowerCase();
    if (!text.matches("(\\d+\\s*[wdhms]?\\s*)+")) {
      throw new IllegalArgumentException("Not a duration: " + configName + "." + key + "=" + value);
    }
    long ms = 0;
    for (Matcher part = Pattern.compile("(\\d+)\\s*([wdhms]?)").matcher(text); part.find(); ) {
      long unitMs = "w".equals(part.group(2)) ? 7 * DateUtils.Duration.DAY.getMilliseconds()
          : "d".equals(part.group(2)) ? DateUtils.Duration.DAY.getMilliseconds()
          : "h".equals(part.group(2)) ? DateUtils.Duration.HOUR.getMilliseconds()
          : "m".equals(part.group(2)) ? DateUtils.Duration.MINUTE.getMilliseconds()
          : "s".equals(part.group(2)) ? DateUtils.Duration.SECOND.getMilliseconds() : unit.getMilliseconds();
      ms += Long.parseLong(part.group(1)) * unitMs;
    }
    return ms;
  }

}
