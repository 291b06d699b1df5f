/*
 * Records one timestamped diagnostic at one of four levels. Its text and error code come from a
 * ValidationItem, a plain string or a Throwable, checked in that order. The nested Level enum maps
 * each level to a log4j level and orders them DEBUG, INFO, WARN, ERROR by declaration order, which
 * isGreaterThanOrEqual relies on. getLocalizedMessage and getCode resolve the text and code,
 * getLogMessage joins them, and log writes the result to a log4j Logger at the matching level.
 */
package com.torneno.ix.diagnostics;

import com.torneno.exceptions.AppianErrorCode;
import com.torneno.suiteapi.common.ValidationItem;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.google.common.collect.ImmutableMap;

import java.sql.Timestamp;
import java.util.Locale;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.apache.log4j.Logger;

public class Diagnostic {
  public enum Level {
    DEBUG(org.apache.log4j.Level.DEBUG),
    INFO(org.apache.log4j.Level.INFO),
    WARN(org.apache.log4j.Level.WARN),
    ERROR(org.apache.log4j.Level.ERROR);

    private final org.apache.log4j.Level log4jLevel;
    private static final ImmutableMap<org.apache.log4j.Level, Level> log4jLevelToDiagnosticLevel;

    static {
      ImmutableMap.Builder<org.apache.log4j.Level, Level> b = ImmutableMap.builder();

      for (Level level : values()) {
        b.put(level.log4jLevel(), level);
      }

      log4jLevelToDiagnosticLevel = b.build();
    }

    private Level(final org.apache.log4j.Level log4jLevel) {
      this.log4jLevel = log4jLevel;
    }

    public org.apache.log4j.Level log4jLevel() {
      return log4jLevel;
    }

    /**
     * Throws IllegalArgumentException for any log4j level outside the four mapped, such as FATAL
     * or TRACE, and also for null, since the map lookup then finds nothing.
     */
    public static Level valueOfLog4jLevel(final org.apache.log4j.Level log4jLevel) {
      final Level level = log4jLevelToDiagnosticLevel.get(log4jLevel);

      if (level == null) {
        throw new IllegalArgumentException("No matching diagnostic level for log4j level "
            + log4jLevel + ". Available levels: " + log4jLevelToDiagnosticLevel);
      }

      return level;
    }

    /**
     * Only null maps to valueIfNull; any other unmapped level still throws.
     */
    public static Level valueOfLog4jLevel(final org.apache.log4j.Level log4jLevel,
        final Level valueIfNull) {
      return log4jLevel == null ? valueIfNull : valueOfLog4jLevel(log4jLevel);
    }

    /**
     * Uses declaration order, so WARN.isGreaterThanOrEqual(INFO) is true and
     * INFO.isGreaterThanOrEqual(WARN) is false.
     */
    public boolean isGreaterThanOrEqual(Level rhs) {
      return compareTo(rhs) >= 0;
    }
  }

  private final Timestamp ts;

  private final Level level;
  private final ValidationItem msgWithCode;
  private final String msg;
  private final Throwable t;

  /**
   * Each constructor sets one of msgWithCode, msg and t, leaves the other two null, and stamps the
   * creation time.
   */
  public Diagnostic(Level level, ValidationItem msgWithCode) {
    super();
    this.ts = new Timestamp(System.currentTimeMillis());
    this.level = level;
    this.msgWithCode = msgWithCode;
    this.msg = null;
    this.t = null;
  }

  /**
   * Plain-text diagnostics are always DEBUG and carry no error code.
   */
  public Diagnostic(String msg) {
    super();
    this.ts = new Timestamp(System.currentTimeMillis());
    this.level = Level.DEBUG;
    this.msgWithCode = null;
    this.msg = msg;
    this.t = null;
  }

  public Diagnostic(Level level, Throwable t) {
    super();
    this.ts = new Timestamp(System.currentTimeMillis());
    this.level = level;
    this.msgWithCode = null;
    this.msg = null;
    this.t = t;
  }

  /**
   * Copies every field, including the timestamp, so a wrapped diagnostic keeps the time the
   * original was created.
   */
  public Diagnostic(Diagnostic d) {
    super();
    this.ts = d.ts;
    this.level = d.level;
    this.msgWithCode = d.msgWithCode;
    this.msg = d.msg;
    this.t = d.t;
  }

  public Level getLevel() {
    return level;
  }

  public Timestamp getTimestamp() {
    return ts;
  }

  /**
   * A plain-text diagnostic, or a Throwable that is neither an AppianException nor an
   * AppianRuntimeException, yields null.
   */
  public AppianErrorCode getCode() {
    final AppianErrorCode code;

    if (msgWithCode != null) {
      code = msgWithCode.getValidationCode();
    } else if (t instanceof AppianException) {
      code = ((AppianException) t).getErrorCode();
    } else if (t instanceof AppianRuntimeException) {
      code = ((AppianRuntimeException) t).getErrorCode();
    } else {
      code = null;
    }

    return code;
  }

  /**
   * Throwables other than AppianException fall back to toString(), which gives the class name and
   * message; returns null when msgWithCode, msg and t are all null.
   */
  public String getLocalizedMessage(Locale targetLocale) {
    String m = null;

    if (msgWithCode != null) {
      m = msgWithCode.getMessage(targetLocale);
    } else if (msg != null) {
      m = msg;
    } else if (t != null) {
      if (t instanceof AppianException) {
        m = ((AppianException) t).getLocalizedMessage(targetLocale);
      } else {
        m = t.toString();
      }
    }

    return m;
  }

  public Throwable getException() {
    return t;
  }

  /**
   * Appends the code in parentheses when there is one, so message Bad value with code X gives "Bad
   * value (X)".
   */
  public String getLogMessage(Locale targetLocale) {
    return getLocalizedMessage(targetLocale)
        + (getCode() == null ? "" : " (" + getCode() + ")");
  }

  /**
   * Returns before building the message when the logger is disabled at this level; an attached
   * exception is passed so log4j prints its stack trace.
   */
  public void log(Logger logger, Locale targetLocale) {
    final org.apache.log4j.Level targetLevel = getLevel().log4jLevel();

    if (!logger.isEnabledFor(targetLevel)) {
      return;
    }

    final String msg = getLogMessage(targetLocale);

    if (getException() != null) {
      logger.log(targetLevel, msg, getException());
    } else {
      logger.log(targetLevel, msg);
    }
  }

  /**
   * Always renders the message in Locale.US.
   */
  @Override
  public String toString() {
    ToStringBuilder tsb = new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
        .append("ts", ts)
        .append("level", level)
        .append("code", getCode())
        .append("msg", getLocalizedMessage(Locale.US))
        .append("t", t);

    return tsb.toString();
  }
}
