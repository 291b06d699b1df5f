/*
 * Unchecked error raised when a datatype id has no matching ix type.
 */
package com.torneno.ix;

public class UnsupportedTypeException extends RuntimeException {

  public UnsupportedTypeException(String message) {
    super(message);
  }
}
