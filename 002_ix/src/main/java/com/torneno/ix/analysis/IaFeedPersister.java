/*
 * Adapts feeds for impact-analysis persistence under the TEMPO_FEED type id, taking the id and
 * uuid from the feed and caching the feed itself without a role map.
 */
package com.torneno.ix.analysis;

import com.torneno.tempo.rdbms.Feed;
import com.torneno.type.AppianTypeLong;

public class IaFeedPersister extends IaPersister<Feed, Long, String> {

  public IaFeedPersister(IaPersisterContext ctx) {
    super(ctx);
  }

  @Override
  public boolean supports(Object type) {
    return AppianTypeLong.TEMPO_FEED.equals(type);
  }

  @Override
  protected Long getType(Feed value) {
    return AppianTypeLong.TEMPO_FEED;
  }

  @Override
  protected Long getId(Feed value) {
    return value.getId();
  }

  @Override
  protected String getUuid(Feed value) {
    return value.getUuid();
  }

  @Override
  protected Object getObjectForIxCache(Feed value) {
    return value;
  }

  @Override
  protected Object getRoleMapForIxCache(Feed value) {
    return null;
  }
}
