/* Stand-in for the server platform (not part of ix): an expression failed while being discovered, stored or retrieved. */
package com.torneno.process.expression;

import com.torneno.suiteapi.common.exceptions.ErrorCode;

public class ExpressionRuntimeException extends RuntimeException {
  public ExpressionRuntimeException(Throwable cause) {
    super(cause);
  }

  public ExpressionRuntimeException(Throwable cause, ErrorCode errorCode) {
    super(errorCode + ": " + cause.getMessage(), cause);
  }
}
