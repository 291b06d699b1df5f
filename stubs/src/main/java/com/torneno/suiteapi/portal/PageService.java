/* Stand-in for the server platform (not part of ix): the portal page service. */
package com.torneno.suiteapi.portal;

import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.exceptions.InvalidPageException;

public interface PageService {
  /** removePortlet actions (for a shared portlet, for one of this page); either takes the portlet off the page, the
   * portlet itself is kept. */
  int DEACTIVATE_PORTLET = 1;
  int DELETE_PORTLET = 2;

  /** The page with its portlets and role map. */
  Page getPage(Long id) throws InvalidPageException;

  /**
   * Creates a draft page with the page's template and empty zones (portlets are added after) and its creator as
   * administrator; returns its id.
   */
  Long createPage(Page page) throws AppianException;

  void publishDraft(Long id) throws AppianException;

  /** The page for editing. */
  Page takeDraft(Long id) throws AppianException;

  /** Updates name, description, type, URL and category; layout, state and role map are kept. */
  void updatePage(Page page) throws AppianException;

  void setPageUrl(Long id, String url) throws AppianException;

  void removePortlet(Long pageId, Long portletId, int action) throws AppianException;

  void changePageTemplate(Long pageId, String template, int zoneCount) throws AppianException;

  /** Puts each portlet into its zone at its index. */
  void addPortlets(Long pageId, Long[] portletIds, Integer[] zones, int[] indexes) throws AppianException;

  PageRoleMap getRoleMapForPage(Long id) throws AppianException;

  void setRoleMapForPage(Long id, PageRoleMap roleMap) throws AppianException;
}
