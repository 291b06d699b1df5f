/* Stand-in for the server platform (not part of ix): the unchecked exception of the platform, with an optional error code. */
package com.torneno.suiteapi.common.exceptions;

import java.util.Locale;

public class AppianRuntimeException extends RuntimeException {
  private final ErrorCode errorCode;
  private final Object[] errorCodeArguments;

  public AppianRuntimeException(Throwable cause) {
    this(cause, null);
  }

  public AppianRuntimeException(ErrorCode errorCode, Object... errorCodeArguments) {
    this(null, errorCode, errorCodeArguments);
  }

  public AppianRuntimeException(Throwable cause, ErrorCode errorCode, Object... errorCodeArguments) {
    super(cause);
    this.errorCode = errorCode;
    this.errorCodeArguments = errorCodeArguments;
  }

  public ErrorCode getErrorCode() {
    return errorCode;
  }

  /** The checked form: this code and arguments, or the wrapped AppianException itself. */
  public AppianException toAppianException() {
    if (errorCode == null && getCause() instanceof AppianException) {
      return (AppianException) getCause();
    }
    return errorCode == null ? new AppianException(getCause()) : new AppianException(errorCode, getCause(), errorCodeArguments);
  }

  @Override
  public String getMessage() {
    return errorCode == null ? super.getMessage() : errorCode.getMessage(new LocaleFormatter(Locale.US), errorCodeArguments);
  }
}
