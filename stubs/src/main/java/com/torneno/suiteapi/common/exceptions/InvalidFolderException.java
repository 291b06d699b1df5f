/* Stand-in for the server platform (not part of ix): no process model folder has the given id. */
package com.torneno.suiteapi.common.exceptions;

public class InvalidFolderException extends AppianException {
  public InvalidFolderException(String message) {
    super(message);
  }
}
