/* Stand-in for the server platform (not part of ix): no datatype has the id. Unchecked: ix calls getType both where it
 * catches this and where it declares nothing (ExtendedDataTypeProvider.getType, TypeMappingResolver.getTypeMapping). */
package com.torneno.suiteapi.type.exceptions;

public class InvalidTypeException extends RuntimeException {
  public InvalidTypeException(String message) {
    super(message);
  }
}
