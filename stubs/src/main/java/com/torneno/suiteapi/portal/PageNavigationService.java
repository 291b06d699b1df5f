/* Stand-in for the server platform (not part of ix): the page navigation service (the home pages of groups). */
package com.torneno.suiteapi.portal;

import com.torneno.suiteapi.common.exceptions.InvalidPageException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;

public interface PageNavigationService {
  /** The home page of the group, or null when it has none. */
  PageInfo getHomePageForGroup(Long groupId);

  void setHomePageForGroup(Long pageId, Long groupId) throws PrivilegeException, InvalidPageException;
}
