/* Stand-in for the server platform (not part of ix): the portal administration service (portlet types). */
package com.torneno.suiteapi.portal;

public interface AdministrationService {
  PortletType getPortletType(String portletTypeId) throws InvalidPortletTypeDefinitionException;
}
