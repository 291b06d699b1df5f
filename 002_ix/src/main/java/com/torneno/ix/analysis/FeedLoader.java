/*
 * Loads Tempo feeds for replication without paging. getAll checks the feed count against a single
 * batch and then loads every feed in one call, while get fetches the feeds for the uuids of the
 * requested refs.
 */
package com.torneno.ix.analysis;

import com.appian.dl.replicator.Loader;
import com.appian.dl.repo.TypedRef;
import com.appian.dl.repo.TypedRefImpl;
import com.torneno.tempo.rdbms.Feed;
import com.torneno.tempo.rdbms.FeedService;
import com.torneno.type.AppianTypeLong;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterators;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class FeedLoader extends LoaderBase<Long, Feed, Long> implements Loader<Long, Feed, Long> {

  @VisibleForTesting
  static final int LOADING_BATCH_SIZE = 10000;
  private static final ImmutableSet<Long> ALL_SUPPORTED_TYPES =
      ImmutableSet.<Long> builder().add(AppianTypeLong.TEMPO_FEED).build();

  public FeedLoader(FeedService feedService) {
    this.feedService = feedService;
  }

  private FeedService feedService;

  @Override
  public boolean supports(Object type) {
    return AppianTypeLong.TEMPO_FEED.equals(type);
  }

  @Override
  public Set<Long> getAllSupportedTypes() {
    return ALL_SUPPORTED_TYPES;
  }

  @Override
  public Long getType() {
    return AppianTypeLong.TEMPO_FEED;
  }

  @Override
  public int getLoadingBatchSize() {
    return LOADING_BATCH_SIZE;
  }

  @Override
  public Iterator<Feed> getAll() {
    // The count is passed to ensureSingleBatchOnly before all feeds are read in a single
    // getAllFeeds call.
    ensureSingleBatchOnly(feedService.count());
    List<Feed> feeds = feedService.getAllFeeds();
    return feeds.iterator();
  }

  @Override
  public Iterator<Feed> get(Set<TypedRef<Long, Long>> ids) {
    // An empty request returns at once without calling the feed service.
    if (ids.isEmpty()) {
      return Iterators.emptyIterator();
    }
    return feedService.getFeedsByUuids(toUuidsList(ids)).iterator();
  }

  @Override
  public TypedRef<Long, Long> getTypedRef(Feed value) {
    // Refs carry both the feed id and its uuid.
    return (TypedRef<Long, Long>) new TypedRefImpl(AppianTypeLong.TEMPO_FEED, value.getId(), value.getUuid());
  }

}
