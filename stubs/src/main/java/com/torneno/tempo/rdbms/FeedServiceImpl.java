/* Stand-in for the server platform (not part of ix): the Tempo feeds and their role sets, a table of the in-memory
 * primary data source (no database); changes are tracked as RDBMS transactions. The creator of a feed is its
 * administrator until the role set is set. */
package com.torneno.tempo.rdbms;

import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.rdbms.hb.EntityStore;
import com.torneno.rdbms.hb.PersistentEntity;
import com.torneno.security.acl.Roles;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suiteapi.common.Role;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FeedServiceImpl implements FeedService {
  /** A row: the feed and its role set. */
  private static class FeedRow implements PersistentEntity {
    Feed feed;
    LinkedHashSet<Role> roles = new LinkedHashSet<>();

    FeedRow(Feed feed) {
      this.feed = feed;
    }

    @Override
    public Long getId() {
      return feed.getId();
    }

    @Override
    public void setId(Long id) {
      feed.setId(id);
    }

    @Override
    public String getUuid() {
      return feed.getUuid();
    }

    @Override
    public void setUuid(String uuid) {
      feed.setUuid(uuid);
    }
  }

  private final EntityStore<FeedRow> store;
  private final ServiceContextProvider serviceContextProvider;

  public FeedServiceImpl(ServiceContextProvider serviceContextProvider) {
    this.serviceContextProvider = serviceContextProvider;
    store = new EntityStore<>("tempo feed", row -> Feed.QNAME, () -> serviceContextProvider.get().getIdentity().getIdentity());
  }

  @Override
  public Feed getFeed(Long id) throws ObjectNotFoundException {
    return store.get(id).feed;
  }

  @Override
  public Long createFeed(Feed feed) {
    FeedRow row = new FeedRow(feed);
    String creator = serviceContextProvider.get().getIdentity().getIdentity();
    row.roles.add(new Role(Roles.TEMPO_FEED_ADMIN.getName(), new String[] {creator}, new Long[0]));
    return store.create(row);
  }

  @Override
  public void updateFeed(Feed feed) throws ObjectNotFoundException {
    FeedRow row = store.get(feed.getId());
    row.feed = feed;
    store.update(row);
  }

  @Override
  public Set<Role> getFeedRoleMap(Long id) throws ObjectNotFoundException {
    return store.get(id).roles;
  }

  @Override
  public void setFeedRoleMap(Long id, Set<Role> roles) throws ObjectNotFoundException {
    FeedRow row = store.get(id);
    row.roles = new LinkedHashSet<>(roles);
    store.update(row);
  }

  @Override
  public long count() {
    return store.count();
  }

  @Override
  public List<Feed> getAllFeeds() {
    return feeds(store.getAll());
  }

  @Override
  public List<Feed> getFeedsByUuids(List<String> uuids) {
    return feeds(store.get(store.getIdsFromUuids(uuids.toArray(new String[0])).values()));
  }

  private static List<Feed> feeds(List<FeedRow> rows) {
    List<Feed> feeds = new ArrayList<>();
    for (FeedRow row : rows) {
      feeds.add(row.feed);
    }
    return feeds;
  }

  @Override
  public Map<Long, String> getFeedUuidsFromIds(Long[] ids) {
    return store.getUuidsFromIds(ids);
  }

  @Override
  public Map<String, Long> getIdsFromUuids(String[] uuids) {
    return store.getIdsFromUuids(uuids);
  }
}
