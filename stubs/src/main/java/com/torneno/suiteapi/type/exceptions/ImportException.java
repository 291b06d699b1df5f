/* Stand-in for the server platform (not part of ix): datatypes could not be imported from an XSD. */
package com.torneno.suiteapi.type.exceptions;

import com.torneno.suiteapi.common.exceptions.AppianException;

public class ImportException extends AppianException {
  public ImportException(String message) {
    super(message);
  }
}
