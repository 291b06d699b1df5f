/* Stand-in for the server platform (not part of ix): the portlet service. */
package com.torneno.suiteapi.portal;

import com.torneno.suiteapi.common.exceptions.AppianException;

public interface PortletService {
  /** The portlet with its role map. */
  Portlet getPortlet(Long id) throws AppianException;

  /** Creates the portlet with its creator as administrator; returns its id. */
  Long createPortlet(Portlet portlet) throws AppianException;

  /** Updates the portlet; its role map is kept. */
  void updatePortlet(Portlet portlet) throws AppianException;

  PortalRoleMap getRoleMapForPortlet(Long id) throws AppianException;

  void setRoleMapForPortlet(Long id, PortalRoleMap roleMap) throws AppianException;
}
