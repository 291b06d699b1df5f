/* Stand-in for the server platform (not part of ix): no forum has the given id. */
package com.torneno.suiteapi.forums;

import com.torneno.suiteapi.common.exceptions.AppianException;

public class InvalidForumException extends AppianException {
  public InvalidForumException(String message) {
    super(message);
  }
}
