/*
 * Import error for duplicate objects, passing the given duplicate description as its single
 * message argument.
 */
package com.torneno.ix.xml;

import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

public class DuplicateObjectException
    extends AppianException {
  public DuplicateObjectException(final String duplicateObjects) {
    super(ErrorCode.IX_DUPLICATE_OBJECT, new Object[] { duplicateObjects });
  }
}
