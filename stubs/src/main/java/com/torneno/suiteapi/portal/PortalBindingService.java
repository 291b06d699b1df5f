/* Stand-in for the server platform (not part of ix): the "portal-binding-service", which maps the ids of pages and
 * portlets to their uuids and back. */
package com.torneno.suiteapi.portal;

import com.torneno.services.HostBindingService;

public class PortalBindingService extends HostBindingService {
  private final PageServiceImpl pages;
  private final PortletServiceImpl portlets;

  public PortalBindingService(PageServiceImpl pages, PortletServiceImpl portlets) {
    this.pages = pages;
    this.portlets = portlets;
  }

  @Override
  protected String uuid(String typeKey, Object id) {
    return isPage(typeKey) ? pages.getUuid((Long) id) : portlets.getUuid((Long) id);
  }

  @Override
  protected Object id(String typeKey, String uuid) {
    return isPage(typeKey) ? pages.getId(uuid) : portlets.getId(uuid);
  }

  private static boolean isPage(String typeKey) {
    if (!typeKey.equals("page") && !typeKey.equals("portlet")) {
      throw new UnsupportedOperationException("Cannot bind \"" + typeKey + "\" ids");
    }
    return typeKey.equals("page");
  }
}
