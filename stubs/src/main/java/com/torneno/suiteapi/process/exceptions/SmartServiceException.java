/* Stand-in for the server platform (not part of ix): a smart service failed. */
package com.torneno.suiteapi.process.exceptions;

import com.torneno.suiteapi.common.exceptions.AppianException;

public class SmartServiceException extends AppianException {
  public SmartServiceException(String message) {
    super(message);
  }
}
