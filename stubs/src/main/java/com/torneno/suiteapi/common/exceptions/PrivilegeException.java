/* Stand-in for the server platform (not part of ix): the caller lacks the rights for the operation. */
package com.torneno.suiteapi.common.exceptions;

public class PrivilegeException extends AppianException {
  public PrivilegeException(String message) {
    super(message);
  }
}
