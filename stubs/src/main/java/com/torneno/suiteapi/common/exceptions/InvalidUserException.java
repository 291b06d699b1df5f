/* Stand-in for the server platform (not part of ix): no user has the given username. */
package com.torneno.suiteapi.common.exceptions;

public class InvalidUserException extends AppianException {
  public InvalidUserException(String message) {
    super(message);
  }
}
