/*
 * Represents one timestamped log entry with a level and one of three payloads: a coded validation
 * item, a plain string or a throwable. getCode and getLocalizedMessage each check the payloads in
 * a fixed order to produce text and an error code. getLogMessage joins the two, and log sends the
 * result to a log4j logger, attaching the throwable when there is one. The nested enum maps each
 * of its four levels onto the matching log4j level.
 */
package com.torneno.ix.diagnostics;

import com.torneno.exceptions.AppianErrorCode;
import com.torneno.suiteapi.common.ValidationItem;
import com.torneno.suiteapi.common.exceptions.AppianException;

import java.sql.Timestamp;
import java.util.Locale;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.apache.log4j.Logger;

public class Diagnostic {
  public enum Level {
    DEBUG (org.apache.log4j.Level.DEBUG),
    INFO (org.apache.log4j.Level.INFO),
    WARN (org.apache.log4j.Level.WARN),
    ERROR (org.apache.log4j.Level.ERROR);

    private final org.apache.log4j.Level log4jLevel;

    private Level(org.apache.log4j.Level log4jLevel) {
      this.log4jLevel = log4jLevel;
    }

    public org.apache.log4j.Level log4jLevel() {
      return log4jLevel;
    }
  }

  private final Timestamp ts;
  private final Level level;
  private final ValidationItem msgWithCode;
  private final String msg;
  private final Throwable t;

  public Diagnostic(final Level level, final ValidationItem msgWithCode) {
    // The timestamp is taken when the diagnostic is created, not when it is later logged.
    this.ts = new Timestamp(System.currentTimeMillis());
    this.level = level;
    this.msgWithCode = msgWithCode;
    this.msg = null;
    this.t = null;
  }

  /**
   * A bare string message is always recorded at DEBUG, with no code and no throwable.
   */
  public Diagnostic(final String msg) {
    this.ts = new Timestamp(System.currentTimeMillis());
    this.level = Level.DEBUG;
    this.msgWithCode = null;
    this.msg = msg;
    this.t = null;
  }

  public Diagnostic(final Level level, final Throwable t) {
    this.ts = new Timestamp(System.currentTimeMillis());
    this.level = level;
    this.msgWithCode = null;
    this.msg = null;
    this.t = t;
  }

  /**
   * The copy keeps the original's timestamp, so it reports when the source diagnostic was created,
   * not when it was copied.
   */
  public Diagnostic(final Diagnostic d) {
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
   * A validation item's code wins. A throwable supplies a code only if it is an AppianException. A
   * plain-string diagnostic has no code and yields null.
   */
  public AppianErrorCode getCode() {
    if (msgWithCode!=null) {
      return msgWithCode.getValidationCode();
    } else if (t instanceof AppianException) {
      return ((AppianException)t).getErrorCode();
    } else {
      return null;
    }
  }

  /**
   * The payload is checked in the order validation item, then string, then throwable. The result
   * is null only when all three are absent.
   */
  public String getLocalizedMessage(Locale targetLocale) {
    if (msgWithCode!=null) {
      return msgWithCode.getMessage(targetLocale);
    } else if (msg!=null) {
      return msg;
    } else if (t!=null) {
      // if t is an AppianException, translate the message.
      // Ignore targetLocale if t is not an AppianException.
      if (t instanceof AppianException) {
        return ((AppianException)t).getLocalizedMessage(targetLocale);
      }
      return t.toString();
    } else {
      return null;
    }
  }

  public Throwable getException() {
    return t;
  }

  /** To be overridden by {@link ObjectDiagnostic} */
  public String getLogMessage(Locale targetLocale) {
    // For example, message "x" with code C gives "x (C)", and with no code gives just "x". A null
    // message would be concatenated as the text "null".
    return getLocalizedMessage(targetLocale) + (getCode()==null ? "" : " ("+getCode()+")");
  }

  /**
   * Sends the diagnostic to the given logger.
   */
  public void log(Logger logger, Locale targetLocale) {
    // This local msg hides the field of the same name, and it holds the possibly overridden log
    // text.
    String msg = getLogMessage(targetLocale);
    if (getException()!=null) {
      logger.log(getLevel().log4jLevel(), msg, getException());
    } else {
      logger.log(getLevel().log4jLevel(), msg);
    }
  }



  @Override
  public String toString() {
    // The message is rendered with Locale.US, so the output does not depend on the JVM's default
    // locale.
    return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
        .append("ts", ts)
        .append("level", level)
        .append("code", getCode())
        .append("msg", getLocalizedMessage(Locale.US))
        .append("t", t)
        .toString();
  }
}
