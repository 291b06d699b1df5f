/*
 * Binds Tempo feed ids to uuids, and finds ids from uuids, through FeedService, but only for
 * requests whose map holds exactly the one key "tempoFeed". Any other map, including an empty one
 * or one with extra keys, raises UnsupportedOperationException rather than being partly served.
 * The service context is accepted and ignored, and the FeedService is fetched from the application
 * context on each call.
 */
package com.torneno.ix.binding;

import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.services.ServiceContext;
import com.torneno.tempo.rdbms.FeedService;

import java.util.Collections;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;

/**
 * Binding service to bind/find Tempo Feed
 */
class TempoFeedBindingService implements BindingService {

    public TempoFeedBindingService(ServiceContext sc) {
    }

    public void setServiceContext(ServiceContext sc) {

    }

    @Override
    public <I, U> Map<String, U[]> bind(Map<String, I[]> ids) {

        // Having at most one entry while also containing the key means the map is exactly
        // {tempoFeed: ...}.
        if (ids.size() <= 1 && ids.containsKey("tempoFeed")) {
            I[] tempoFeedIds = ids.get("tempoFeed");
            // ArrayUtils.isEmpty is true for both null and zero-length arrays, so either case
            // yields an empty String array.
            if ( ArrayUtils.isEmpty(tempoFeedIds)) {

                return Collections.singletonMap("tempoFeed", (U[]) new String[0]);
            } else {

                FeedService feedSvc = getService();
                Map<Long, String> idToUuidMap = feedSvc.getFeedUuidsFromIds((Long[]) tempoFeedIds);
                String[] tempoFeedsUuids = new String[tempoFeedIds.length];
                // Fills the uuids in input order from the batched result; a null id throws
                // NullPointerException at its position.
                for (int i = 0; i < tempoFeedsUuids.length; i++) {
                    if (tempoFeedIds[i] == null) {
                        throw new NullPointerException("Binding of [null] local id is not allowed");
                    } else {
                        tempoFeedsUuids[i] = idToUuidMap.get(tempoFeedIds[i]);
                    }
                }
                return Collections.singletonMap("tempoFeed", (U[]) tempoFeedsUuids);

            }
        } else {
            throw new UnsupportedOperationException(TempoFeedBindingService.class + " can only bind \"" + "tempoFeed" + "\" types");
        }
    }

    @Override
    public <I, U> Map<String, I[]> find(Map<String, U[]> uuids) {

        if (uuids.size() <= 1 && uuids.containsKey("tempoFeed")) {
            U[] tempoFeedUuids = uuids.get("tempoFeed");

            if (ArrayUtils.isEmpty(tempoFeedUuids)) {
                return Collections.singletonMap("tempoFeed", (I[]) new Long[0]);
            } else {
                FeedService feedSvc = getService();
                Map<String, Long> idToUuidMap = feedSvc.getIdsFromUuids((String[]) tempoFeedUuids);
                Long[] tempoFeedsIds = new Long[tempoFeedUuids.length];
                for (int i = 0; i < tempoFeedsIds.length; i++) {
                    // Uuids missing from the returned map leave null at their position.
                    tempoFeedsIds[i] = idToUuidMap.get(tempoFeedUuids[i]);
                }
                return Collections.singletonMap("tempoFeed", (I[]) tempoFeedsIds);
            }
        } else {
            throw new UnsupportedOperationException(TempoFeedBindingService.class + " can only find \"" + "tempoFeed" + "\" types");
        }
    }

    private FeedService getService() {
        return ApplicationContextHolder.getBean(FeedService.class);
    }
}
