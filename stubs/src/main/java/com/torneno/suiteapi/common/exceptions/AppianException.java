/* Stand-in for the server platform (not part of ix): the checked exception of the platform's services. */
package com.torneno.suiteapi.common.exceptions;

public class AppianException extends Exception {
  public AppianException() {
  }

  public AppianException(String message) {
    super(message);
  }

  public AppianException(Throwable cause) {
    super(cause);
  }
}
