/*
 * Transport error raised when one haul cannot be consumed; it carries the haul object and can
 * carry its own error code. The shorter constructor fixes the level at ERROR and leaves the code
 * null.
 */
package com.torneno.ix;

import com.torneno.ix.diagnostics.Diagnostic;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

public class ConsumerException extends TransportException {
  private static final long serialVersionUID = 1L;

  private final Object haul;
  private final ErrorCode errorCode;

  public ConsumerException(final Object haul, final Type<?, ?, ?> type, final Object sourceId, final Object destinationId, Throwable cause) {
    super(type, sourceId, destinationId, cause, Diagnostic.Level.ERROR);
    this.haul = haul;
    this.errorCode = null;
  }

  public ConsumerException(final ErrorCode errorCode, final Object haul, final Type<?, ?, ?> type, final Object sourceId, final Object destinationId, Throwable cause, Diagnostic.Level level) {
    super(type, sourceId, destinationId, cause, level);
    this.haul = haul;
    this.errorCode = errorCode;
  }

  public Object getHaul() {
    return haul;
  }

  @Override
  public ErrorCode getErrorCode() {
    return errorCode != null ? errorCode : super.getErrorCode();
  }

  @Override
  public String toString() {
    return super.toString() + ", object=" + haul;
  }
}
