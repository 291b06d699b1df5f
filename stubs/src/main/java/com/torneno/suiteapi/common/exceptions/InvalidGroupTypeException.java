/* Stand-in for the server platform (not part of ix): no group type has the given id. */
package com.torneno.suiteapi.common.exceptions;

public class InvalidGroupTypeException extends AppianException {
  public InvalidGroupTypeException(String message) {
    super(message);
  }
}
