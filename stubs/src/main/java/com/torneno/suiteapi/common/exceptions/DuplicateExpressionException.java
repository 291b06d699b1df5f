/* Stand-in for the server platform (not part of ix): a rule or function of the same name already exists. */
package com.torneno.suiteapi.common.exceptions;

public class DuplicateExpressionException extends AppianException {
  public DuplicateExpressionException(ErrorCode errorCode, Object... args) {
    super(errorCode, args);
  }
}
