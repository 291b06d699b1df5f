/* Stand-in for the server platform (not part of ix): no process model has the given id. */
package com.torneno.suiteapi.common.exceptions;

public class InvalidProcessModelException extends AppianException {
  public InvalidProcessModelException(String message) {
    super(message);
  }
}
