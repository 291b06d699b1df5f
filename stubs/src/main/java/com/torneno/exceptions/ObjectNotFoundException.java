/* Stand-in for the server platform (not part of ix): no object has the given id. */
package com.torneno.exceptions;

import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

public class ObjectNotFoundException extends AppianException {
  public ObjectNotFoundException(Object id, Throwable cause, ErrorCode errorCode) {
    super(errorCode, cause, id);
  }

  public ObjectNotFoundException(Object id, ErrorCode errorCode, Object... args) {
    super(errorCode, args);
  }
}
