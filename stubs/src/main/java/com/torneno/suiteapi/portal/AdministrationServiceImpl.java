/* Stand-in for the server platform (not part of ix): the portlet types installed on the server, given at start. */
package com.torneno.suiteapi.portal;

import java.util.LinkedHashMap;
import java.util.Map;

public class AdministrationServiceImpl implements AdministrationService {
  private final Map<String, PortletType> portletTypes = new LinkedHashMap<>();

  public AdministrationServiceImpl(PortletType... portletTypes) {
    for (PortletType portletType : portletTypes) {
      this.portletTypes.put(portletType.getId(), portletType);
    }
  }

  @Override
  public PortletType getPortletType(String portletTypeId) throws InvalidPortletTypeDefinitionException {
    PortletType portletType = portletTypes.get(portletTypeId);
    if (portletType == null) {
      throw new InvalidPortletTypeDefinitionException("No portlet type " + portletTypeId);
    }
    return portletType;
  }
}
