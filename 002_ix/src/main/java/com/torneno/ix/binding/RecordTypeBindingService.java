/*
 * Translates record type ids to uuids and back for the "recordType" entry of a request map,
 * ignoring any other keys, with one batched RecordTypeService call per request.
 */
package com.torneno.ix.binding;

import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.record.service.RecordTypeService;
import com.torneno.services.ServiceContext;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

class RecordTypeBindingService implements BindingService {
    private ServiceContext sc;

    public RecordTypeBindingService(final ServiceContext sc) {
        setServiceContext(sc);
    }

    public void setServiceContext(final ServiceContext sc) {
        this.sc = sc;
    }

    private RecordTypeService getService() {
        // Looked up from the application context on each call instead of being held in a field.
        return ApplicationContextHolder.getBean(RecordTypeService.class);
    }

    @Override
    public <I, U> Map<String, U[]> bind(final Map<String, I[]> ids) {
        I[] recordTypeIds = ids.get("recordType");
        // A missing or empty entry returns an empty array at once without touching the service;
        // null ids are rejected before the lookup.
        if ((recordTypeIds == null) || (recordTypeIds.length == 0)) {
            return Collections.singletonMap("recordType", (U[]) new String[0]);
        } else if (Iterables.any(Arrays.asList(recordTypeIds), Predicates.isNull())) {
            throw new NullPointerException("Binding of [null] local id is not allowed");
        }

        // convert to the native types
        String[] uuids = new String[recordTypeIds.length];
        RecordTypeService service = getService();
        Map<Long, String> idToUuidMap = service.getRecordTypeUuidsFromIds((Long[]) recordTypeIds);
        // Puts the batched map's results back into input order; duplicate ids resolve to the same
        // uuid, and ids absent from the returned map become null.
        for (int i = 0; i < recordTypeIds.length; i++) {
            uuids[i] = idToUuidMap.get(recordTypeIds[i]);
        }

        return Collections.singletonMap("recordType", (U[]) uuids);
    }

    @Override
    public <I, U> Map<String, I[]> find(final Map<String, U[]> uuids) {
        final U[] recordTypeUuids = uuids.get("recordType");

        if ((recordTypeUuids == null) || (recordTypeUuids.length == 0)) {
            return Collections.singletonMap("recordType", (I[]) new Long[0]);
        }

        Long[] ids = new Long[recordTypeUuids.length];
        final RecordTypeService service = getService();
        // The array is cast as a whole, so its runtime type must be String[]; the ids come back in
        // input order.
        final Map<String, Long> uuidToIdMap = service.getIdsFromUuids((String[]) recordTypeUuids);
        for (int i = 0; i < recordTypeUuids.length; i++) {
            ids[i] = uuidToIdMap.get(recordTypeUuids[i]);
        }

        return Collections.singletonMap("recordType", (I[]) ids);
    }
}
