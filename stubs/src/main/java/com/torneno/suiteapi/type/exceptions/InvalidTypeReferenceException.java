/* Stand-in for the server platform (not part of ix): datatypes referenced by name do not exist. */
package com.torneno.suiteapi.type.exceptions;

import java.util.Arrays;

import javax.xml.namespace.QName;

public class InvalidTypeReferenceException extends InvalidTypeException {
  public InvalidTypeReferenceException(QName[] qualifiedNames) {
    super("No datatypes named " + Arrays.toString(qualifiedNames));
  }
}
