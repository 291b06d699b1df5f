/* Stand-in for the server platform (not part of ix): the "portal-binding-service", which maps the ids of pages and
 * portlets to their uuids and back. */
package com.torneno.suiteapi.portal;

import com.torneno.ix.binding.BindingService;
import com.torneno.services.ServiceContext;

import java.util.HashMap;
import java.util.Map;

public class PortalBindingService implements BindingService {
  private final PageServiceImpl pages;
  private final PortletServiceImpl portlets;

  public PortalBindingService(PageServiceImpl pages, PortletServiceImpl portlets) {
    this.pages = pages;
    this.portlets = portlets;
  }

  /** The answers are the same for every service context. */
  @Override
  public void setServiceContext(ServiceContext sc) {
  }

  @Override
  @SuppressWarnings("unchecked")
  public <I, U> Map<String, U[]> bind(Map<String, I[]> ids) {
    Map<String, U[]> result = new HashMap<>();
    for (Map.Entry<String, I[]> entry : ids.entrySet()) {
      boolean page = isPage(entry.getKey());
      I[] in = entry.getValue();
      String[] out = new String[in.length];
      for (int i = 0; i < in.length; i++) {
        out[i] = page ? pages.getUuid((Long) in[i]) : portlets.getUuid((Long) in[i]);
      }
      result.put(entry.getKey(), (U[]) out);
    }
    return result;
  }

  @Override
  @SuppressWarnings("unchecked")
  public <I, U> Map<String, I[]> find(Map<String, U[]> uuids) {
    Map<String, I[]> result = new HashMap<>();
    for (Map.Entry<String, U[]> entry : uuids.entrySet()) {
      boolean page = isPage(entry.getKey());
      U[] in = entry.getValue();
      Long[] out = new Long[in.length];
      for (int i = 0; i < in.length; i++) {
        out[i] = page ? pages.getId((String) in[i]) : portlets.getId((String) in[i]);
      }
      result.put(entry.getKey(), (I[]) out);
    }
    return result;
  }

  private static boolean isPage(String typeKey) {
    if (!typeKey.equals("page") && !typeKey.equals("portlet")) {
      throw new UnsupportedOperationException("Cannot bind \"" + typeKey + "\" ids");
    }
    return typeKey.equals("page");
  }
}
