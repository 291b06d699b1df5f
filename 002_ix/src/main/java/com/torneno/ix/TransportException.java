/*
 * Reports a failed transfer of one object, with its kind, its source and destination ids, and a
 * diagnostic level that cannot be null. The error code, and the arguments used to format its
 * message, change depending on whether a destination id is present. The cause's text is carried
 * into those arguments.
 */
package com.torneno.ix;

import com.torneno.ix.diagnostics.Diagnostic;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.Locale;
import java.util.Objects;

public class TransportException extends AppianException {
  private static final long serialVersionUID = 1L;
  private final Type<?, ?, ?> type;
  private final Object sourceId;
  private final Object destinationId;
  private final Diagnostic.Level level;

  TransportException(final Type<?, ?, ?> type, final Object sourceId, final Object destinationId, final Throwable cause, final Diagnostic.Level level) {
    super(cause);
    this.type = type;
    this.sourceId = sourceId;
    this.destinationId = destinationId;
    // Rejecting a null level here means getLevel never returns null. The ids and the type may
    // still be null.
    this.level = Objects.requireNonNull(level);
  }

  public Type<?, ?, ?> getType() {
    return this.type;
  }

  public Object getSourceId() {
    return this.sourceId;
  }

  public Object getDestinationId() {
    return this.destinationId;
  }

  public Diagnostic.Level getLevel() {
    return this.level;
  }

  @Override
  public ErrorCode getErrorCode() {
    // With no destination id, the code without a destination argument is chosen. Otherwise the
    // variant that has one is used.
    if (this.destinationId == null) {
      return ErrorCode.IX_OBJECT_TRANSPORT_FAILED;
    }
    return ErrorCode.IX_OBJECT_TRANSPORT_FAILED_HAS_DST_ID;
  }

  protected Object[] getErrorCodeArguments(final Locale targetLocale) {
    Throwable cause = super.getCause();
    String causeMsg;
    // A cause from the same exception family contributes its localized message together with its
    // error code. Any other cause, including null, becomes text through string concatenation, so a
    // null cause yields "null".
    if (cause instanceof AppianException) {
      AppianException ae = (AppianException) cause;
      causeMsg = ae.getLocalizedMessageWithErrorCode(targetLocale);
    } else {
      causeMsg = cause + "";
    }
    // Arguments are ordered as type, source id, destination id, cause text. A null source id
    // becomes "null" through concatenation, while a null destination id becomes an empty string.
    return new Object[] { type, sourceId + "", (this.destinationId == null) ? "" : (this.destinationId + ""), causeMsg };
  }

  @Override
  public String toString() {
    return this.getClass().getName() + ": type=" + this.type + ", srcId=" + this.sourceId + ", dstId=" + this.destinationId + ", cause="
        + this.getCause() + ", level=" + this.level;
  }
}
