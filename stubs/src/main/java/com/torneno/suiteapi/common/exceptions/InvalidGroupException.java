/* Stand-in for the server platform (not part of ix): no group has the given id. */
package com.torneno.suiteapi.common.exceptions;

public class InvalidGroupException extends AppianException {
  public InvalidGroupException(String message) {
    super(message);
  }
}
