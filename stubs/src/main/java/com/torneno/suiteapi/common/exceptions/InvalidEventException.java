/* Stand-in for the server platform (not part of ix): no process event has the given uuid. */
package com.torneno.suiteapi.common.exceptions;

public class InvalidEventException extends AppianException {
  public InvalidEventException(String message) {
    super(message);
  }
}
