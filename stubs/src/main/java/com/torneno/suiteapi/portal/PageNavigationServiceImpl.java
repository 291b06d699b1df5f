/* Stand-in for the server platform (not part of ix): the home pages of groups, in memory. */
package com.torneno.suiteapi.portal;

import com.torneno.suiteapi.common.exceptions.InvalidPageException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PageNavigationServiceImpl implements PageNavigationService {
  private final Map<Long, Long> homePageIdByGroupId = new ConcurrentHashMap<>();
  private final PageService pageService;

  public PageNavigationServiceImpl(PageService pageService) {
    this.pageService = pageService;
  }

  @Override
  public PageInfo getHomePageForGroup(Long groupId) {
    Long pageId = homePageIdByGroupId.get(groupId);
    if (pageId == null) {
      return null;
    }
    try {
      pageService.getPage(pageId);
      return new PageInfo(pageId);
    } catch (InvalidPageException e) {
      return null;
    }
  }

  @Override
  public void setHomePageForGroup(Long pageId, Long groupId) throws InvalidPageException {
    pageService.getPage(pageId);
    homePageIdByGroupId.put(groupId, pageId);
  }
}
