/* Stand-in for the server platform (not part of ix): an expression could not be parsed. */
package com.torneno.core.expr.exceptions;

import com.torneno.suiteapi.common.exceptions.AppianException;

public class ScriptException extends AppianException {
  public ScriptException(String message) {
    super(message);
  }
}
