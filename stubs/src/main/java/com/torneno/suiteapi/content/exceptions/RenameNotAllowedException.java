/* Stand-in for the server platform (not part of ix): an import would rename an existing rule. */
package com.torneno.suiteapi.content.exceptions;

import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

public class RenameNotAllowedException extends AppianException {
  public RenameNotAllowedException(ErrorCode errorCode, Object[] args) {
    super(errorCode, args);
  }
}
