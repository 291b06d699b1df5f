/*
 * Binding service for the "tempoFeed" key alone, mapping Long feed IDs to String UUIDs and back
 * through the RDBMS feed source. It uses the service context given at construction or later via
 * setServiceContext. A request with any other key, or with more than one key, throws
 * UnsupportedOperationException. Answers are arrays aligned by index with the input, with null
 * wherever the feed source returns no match.
 */
package com.torneno.ix.binding;

import com.torneno.services.ServiceContext;
import com.torneno.tempo.rdbms.RdbmsFeedSource;
import com.torneno.tempo.rdbms.RdbmsFeedSourceFactory;

import java.util.Collections;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;

class TempoFeedBindingService implements BindingService {

  /**
   * Replaced by setServiceContext and read on every lookup.
   */
  private ServiceContext sc;

  public TempoFeedBindingService(ServiceContext sc) {
    this.sc = sc;
  }

  public void setServiceContext(ServiceContext sc) {
    this.sc = sc;
  }

  @Override
  public <I, U> Map<String, U[]> bind(Map<String, I[]> ids) {
    if (ids.size() > 1 || !ids.containsKey("tempoFeed")) {
      throw new UnsupportedOperationException(TempoFeedBindingService.class + " can only bind \"" + "tempoFeed" + "\" types");
    } else {
      I[] tempoFeedIds = ids.get("tempoFeed");
      // ArrayUtils.isEmpty is true for both null and zero-length arrays, so these return an empty
      // array without querying the feed source.
      if (ArrayUtils.isEmpty(tempoFeedIds)) {
        return Collections.singletonMap("tempoFeed", (U[]) new String[0]);
      } else {
        RdbmsFeedSource feedSource = RdbmsFeedSourceFactory.getFeedSource();
        // The cast to Long[] needs the caller to pass an actual Long array, as ExportBinder does
        // when getIdClass is Long. The whole array reaches the feed source before the null check
        // below runs.
        Map<Long, String> idToUuidMap = feedSource.getFeedUuidsFromIds(sc, (Long[]) tempoFeedIds);
        String[] tempoFeedsUuids = new String[tempoFeedIds.length];
        for (int i = 0; i < tempoFeedsUuids.length; i++) {
          // A null ID throws NullPointerException; an ID the feed source did not return leaves
          // null at its slot.
          if (tempoFeedIds[i] == null) {
            throw new NullPointerException("Binding of [null] local id is not allowed");
          }
          tempoFeedsUuids[i] = idToUuidMap.get(tempoFeedIds[i]);
        }
        return Collections.singletonMap("tempoFeed", (U[]) tempoFeedsUuids);
      }
    }
  }

  @Override
  public <I, U> Map<String, I[]> find(Map<String, U[]> uuids) {
    if (uuids.size() > 1 || !uuids.containsKey("tempoFeed")) {
      throw new UnsupportedOperationException(TempoFeedBindingService.class + " can only find \"" + "tempoFeed" + "\" types");
    } else {
      U[] tempoFeedUuids = uuids.get("tempoFeed");
      if (ArrayUtils.isEmpty(tempoFeedUuids)) {
        return Collections.singletonMap("tempoFeed", (I[]) new Long[0]);
      } else {
        RdbmsFeedSource feedSource = RdbmsFeedSourceFactory.getFeedSource();
        // The cast to String[] needs a real String array. A UUID with no match gives null at its
        // slot, and null UUIDs are passed through without a check.
        Map<String, Long> idToUuidMap = feedSource.getFeedIdsFromUuids(sc, (String[]) tempoFeedUuids);
        Long[] tempoFeedsIds = new Long[tempoFeedUuids.length];
        for (int i = 0; i < tempoFeedsIds.length; i++) {
          tempoFeedsIds[i] = idToUuidMap.get(tempoFeedUuids[i]);
        }
        return Collections.singletonMap("tempoFeed", (I[]) tempoFeedsIds);
      }
    }
  }

}
