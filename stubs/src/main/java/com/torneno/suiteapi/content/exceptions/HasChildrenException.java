/* Stand-in for the server platform (not part of ix): a content object that has children cannot be deleted alone. */
package com.torneno.suiteapi.content.exceptions;

import com.torneno.suiteapi.common.exceptions.AppianException;

public class HasChildrenException extends AppianException {
  public HasChildrenException(String message) {
    super(message);
  }
}
