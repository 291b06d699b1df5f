/* Stand-in for the server platform (not part of ix): atlassian-core's DateUtils, here only its duration units. */
package com.atlassian.core.util;

public final class DateUtils {
  private DateUtils() {
  }

  public enum Duration {
    SECOND(1000L),
    MINUTE(60 * 1000L),
    HOUR(60 * 60 * 1000L),
    DAY(24 * 60 * 60 * 1000L);

    private final long milliseconds;

    Duration(long milliseconds) {
      this.milliseconds = milliseconds;
    }

    public long getMilliseconds() {
      return milliseconds;
    }
  }
}
