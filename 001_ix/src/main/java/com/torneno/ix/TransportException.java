/*
 * Records which type and which source and destination ids a failed transport involved, and wraps
 * the underlying cause. Which error code is reported depends on whether a destination id is
 * present, and getErrorCodeArguments fills that code's message with the type, both ids as text and
 * the cause's message.
 */
package com.torneno.ix;

import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.Locale;

/**
 * Thrown when a {@code Transport} fails during {@code transport}.
 */
public class TransportException extends AppianException {
  private static final long serialVersionUID = 1L;

  private final Type<?, ?, ?> type;
  private final Object sourceId;
  private final Object destinationId;

  TransportException(Type<?, ?, ?> type, Object sourceId, Object destinationId,
      Throwable cause) {
    super(cause);
    this.type = type;
    this.sourceId = sourceId;
    this.destinationId = destinationId;
  }

  public Type<?, ?, ?> getType() {
    return type;
  }

  public Object getSourceId() {
    return sourceId;
  }

  public Object getDestinationId() {
    return destinationId;
  }

  @Override
  public ErrorCode getErrorCode() {
    // A null destination id selects the code whose message has no destination id.
    if (destinationId == null) {
      return ErrorCode.IX_OBJECT_TRANSPORT_FAILED;
    } else {
      return ErrorCode.IX_OBJECT_TRANSPORT_FAILED_HAS_DST_ID;
    }
  }

  protected Object[] getErrorCodeArguments(Locale targetLocale) {
    Throwable cause = super.getCause();
    String causeMsg;
    // An AppianException cause gives its own localized message with its error code; any other
    // cause, null included, is rendered by string concatenation, so null becomes "null".
    if (cause instanceof AppianException) {
      AppianException ae = (AppianException) cause;
      causeMsg = ae.getLocalizedMessageWithErrorCode(targetLocale);
    } else {
      causeMsg = cause + "";
    }
    // A null destination id becomes an empty string, while a null source id becomes "null".
    return new Object[]{type, sourceId + "", destinationId == null ? "" : destinationId + "", causeMsg};
  }

  @Override
  public String toString() {
    return getClass().getName() + ": type=" + type + ", srcId="
        + sourceId + ", dstId=" + destinationId + ", cause=" + getCause();
  }
}
