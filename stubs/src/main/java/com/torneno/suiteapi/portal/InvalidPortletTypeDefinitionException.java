/* Stand-in for the server platform (not part of ix): no portlet type of the given id. */
package com.torneno.suiteapi.portal;

import com.torneno.suiteapi.common.exceptions.AppianException;

public class InvalidPortletTypeDefinitionException extends AppianException {
  public InvalidPortletTypeDefinitionException(String message) {
    super(message);
  }
}
