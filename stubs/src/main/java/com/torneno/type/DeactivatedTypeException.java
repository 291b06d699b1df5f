/* Stand-in for the server platform (not part of ix): a deactivated datatype was asked for. */
package com.torneno.type;

import com.torneno.suiteapi.common.exceptions.AppianException;

import javax.xml.namespace.QName;

public class DeactivatedTypeException extends AppianException {
  public DeactivatedTypeException(QName qualifiedName) {
    super("The datatype " + qualifiedName + " is deactivated");
  }
}
