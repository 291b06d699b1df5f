/* Stand-in for the server platform (not part of ix): no content object has the given id. */
package com.torneno.suiteapi.content.exceptions;

import com.torneno.suiteapi.common.exceptions.AppianException;

public class InvalidContentException extends AppianException {
  public InvalidContentException(String message) {
    super(message);
  }
}
