/* Stand-in for the server platform (not part of ix): the checked exception of the platform's services. It may carry an
 * error code and its arguments; the message is the code's text (ErrorCode.properties) with the arguments filled in. */
package com.torneno.suiteapi.common.exceptions;

import java.util.Locale;

public class AppianException extends Exception {
  private ErrorCode errorCode;
  private Object[] errorCodeArguments;

  public AppianException() {
  }

  public AppianException(String message) {
    super(message);
  }

  public AppianException(Throwable cause) {
    super(cause);
  }

  public AppianException(ErrorCode errorCode, Object... errorCodeArguments) {
    this.errorCode = errorCode;
    this.errorCodeArguments = errorCodeArguments;
  }

  public AppianException(ErrorCode errorCode, Throwable cause, Object... errorCodeArguments) {
    super(cause);
    this.errorCode = errorCode;
    this.errorCodeArguments = errorCodeArguments;
  }

  public ErrorCode getErrorCode() {
    return errorCode;
  }

  protected Object[] getErrorCodeArguments() {
    return errorCodeArguments;
  }

  protected Object[] getErrorCodeArguments(Locale locale) {
    return getErrorCodeArguments();
  }

  /** The code's text with the arguments filled in, or the plain message when there is no code. */
  public String getLocalizedMessage(Locale locale) {
    ErrorCode code = getErrorCode();
    return code == null ? super.getMessage() : code.getMessage(new LocaleFormatter(locale), getErrorCodeArguments(locale));
  }

  public String getLocalizedMessageWithErrorCode(Locale locale) {
    ErrorCode code = getErrorCode();
    return code == null ? getLocalizedMessage(locale) : getLocalizedMessage(locale) + " (" + code + ")";
  }

  @Override
  public String getMessage() {
    return getLocalizedMessage(Locale.US);
  }
}
