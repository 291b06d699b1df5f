/*
 * Signals a package that cannot be imported; the no-argument form always reports
 * ErrorCode.IX_INVALID_PACKAGE with no arguments, while the other form lets callers pick both the
 * code and its arguments.
 */
package com.torneno.ix.xml;

import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

public class InvalidPackageException extends AppianException {

  private static final long serialVersionUID = 1L;

  public InvalidPackageException() {
    super(ErrorCode.IX_INVALID_PACKAGE, new Object[0]);
  }

  public InvalidPackageException(com.torneno.suiteapi.common.exceptions.ErrorCode errorCode, Object... errorCodeArgs) {
    super(errorCode, errorCodeArgs);
  }

}
