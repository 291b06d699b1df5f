/*
 * Translates UI container ids to uuids (bind) and uuids back to ids (find) through
 * UiContainerService, which is looked up from ApplicationContextHolder on every call. Both
 * directions read one array from the input map under the key the subclass supplies. Each answers
 * with a single-entry immutable map under that same key. Results line up index by index with the
 * input, and an entry the service cannot map comes back as null.
 */
package com.torneno.ix.binding;

import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.services.ServiceContext;
import com.torneno.uicontainer.service.UiContainerService;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

/**
 * Binds UI container ids to uuids and back; subclasses supply the map key.
 */
abstract class UiContainerBindingService implements BindingService {
    private ServiceContext serviceContext;

    public UiContainerBindingService(ServiceContext serviceContext) {
        this.serviceContext = serviceContext;
    }

    public void setServiceContext(ServiceContext serviceContext) {
        this.serviceContext = serviceContext;
    }

    private UiContainerService getService() {
        return ApplicationContextHolder.getBean(UiContainerService.class);
    }

    /**
     * Both bind and find use this key to read their input array and to write their result, so it
     * must return the same value on every call.
     */
    protected abstract String getKey();

    @Override
    public <I, U> Map<String, U[]> bind(Map<String, I[]> ids) {
        @SuppressWarnings("unchecked")
        I[] uiContainerIds = ids.get(getKey());
        if (uiContainerIds == null || uiContainerIds.length == 0) {
            // An absent or empty input gives back an empty String array under the key, never null,
            // so callers can always read the entry.
            return Collections.singletonMap(getKey(), (U[]) new String[0]);
        }
        // The whole batch is rejected before any service call, e.g. [5, null] throws
        // NullPointerException; find has no such check.
        if (Iterables.any(Arrays.asList(uiContainerIds), Predicates.isNull())) {
            throw new NullPointerException("Binding of [null] local id is not allowed");
        }
        @SuppressWarnings({"SuspiciousToArrayCall", "unchecked"})
        U[] uuids = (U[]) new String[uiContainerIds.length];
        // noinspection SuspiciousToArrayCall
        Map<Long, String> idToUuidMap = getService().getUuidsFromIds((Long[]) uiContainerIds);
        // uuids[i] is the uuid for uiContainerIds[i]; an id missing from the service's map leaves
        // null at that index, and a repeated id gets the same uuid at each position.
        for (int i = 0; i < uiContainerIds.length; i++) {
            uuids[i] = (U) idToUuidMap.get(uiContainerIds[i]);
        }
        return Collections.singletonMap(getKey(), uuids);
    }

    @Override
    public <I, U> Map<String, I[]> find(Map<String, U[]> uuids) {
        @SuppressWarnings("unchecked")
        U[] uiContainerUuids = uuids.get(getKey());
        if (uiContainerUuids == null || uiContainerUuids.length == 0) {
            return Collections.singletonMap(getKey(), (I[]) new Long[0]);
        }
        @SuppressWarnings({"SuspiciousToArrayCall", "unchecked"})
        I[] ids = (I[]) new Long[uiContainerUuids.length];
        // noinspection SuspiciousToArrayCall
        Map<String, Long> uuidToIdMap = getService().getIdsFromUuids((String[]) uiContainerUuids);
        for (int i = 0; i < uiContainerUuids.length; i++) {
            ids[i] = (I) uuidToIdMap.get(uiContainerUuids[i]);
        }
        return Collections.singletonMap(getKey(), ids);
    }
}
