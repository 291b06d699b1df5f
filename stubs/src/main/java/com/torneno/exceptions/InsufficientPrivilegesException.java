/* Stand-in for the server platform (not part of ix): the caller lacks the rights for the operation. */
package com.torneno.exceptions;

import com.torneno.suiteapi.common.exceptions.AppianException;

public class InsufficientPrivilegesException extends AppianException {
  public InsufficientPrivilegesException(String message) {
    super(message);
  }
}
