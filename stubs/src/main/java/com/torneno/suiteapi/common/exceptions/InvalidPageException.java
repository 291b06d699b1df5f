/* Stand-in for the server platform (not part of ix): no page has the given id. */
package com.torneno.suiteapi.common.exceptions;

public class InvalidPageException extends AppianException {
  public InvalidPageException(String message) {
    super(message);
  }
}
