/* Stand-in for the server platform (not part of ix): a failure of an expression function working on design objects. */
package com.torneno.core.expr.server.fn.object;

public class AppianObjectRuntimeException extends RuntimeException {
  public AppianObjectRuntimeException(String message, Throwable cause) {
    super(message, cause);
  }
}
