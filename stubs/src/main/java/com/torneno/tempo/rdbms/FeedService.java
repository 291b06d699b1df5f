/* Stand-in for the server platform (not part of ix): the Tempo feed service (feeds in the RDBMS, with role sets). */
package com.torneno.tempo.rdbms;

import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.suiteapi.common.Role;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface FeedService {
  Feed getFeed(Long id) throws ObjectNotFoundException;

  /** Creates the feed with its creator as administrator; returns its id. */
  Long createFeed(Feed feed);

  /** Updates the feed; its role set is kept. */
  void updateFeed(Feed feed) throws ObjectNotFoundException;

  Set<Role> getFeedRoleMap(Long id) throws ObjectNotFoundException;

  void setFeedRoleMap(Long id, Set<Role> roles) throws ObjectNotFoundException;

  long count();

  List<Feed> getAllFeeds();

  /** The feeds of the uuids that exist. */
  List<Feed> getFeedsByUuids(List<String> uuids);

  /** The uuids of the ids that exist. */
  Map<Long, String> getFeedUuidsFromIds(Long[] ids);

  /** The ids of the uuids that exist. */
  Map<String, Long> getIdsFromUuids(String[] uuids);
}
