/* Stand-in for the server platform (not part of ix): the group membership would contain itself. */
package com.torneno.suiteapi.common.exceptions;

public class RecursiveRelationshipException extends AppianException {
  public RecursiveRelationshipException(String message) {
    super(message);
  }
}
