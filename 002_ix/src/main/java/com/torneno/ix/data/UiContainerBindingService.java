/*
 * Translates ui container local ids to uuids and back, reading and writing only the "tempoReport"
 * entry of the given map. Each call gets UiContainerService from the Spring context and keeps its
 * output aligned with the input order. The result is always a single-entry map under
 * "tempoReport", holding an empty array when the entry is missing or empty.
 */
package com.torneno.ix.data;

import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.ix.binding.BindingService;
import com.torneno.services.ServiceContext;
import com.torneno.uicontainer.service.UiContainerService;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.springframework.context.ApplicationContext;

public class UiContainerBindingService implements BindingService {

    private ServiceContext serviceContext;

    public UiContainerBindingService(ServiceContext serviceContext) {
        this.serviceContext = serviceContext;
    }

    public void setServiceContext(ServiceContext serviceContext) {
        this.serviceContext = serviceContext;
    }

    /**
     * Fetches the bean on every call, so ApplicationContextHolder must already hold the context
     * when bind or find runs.
     */
    private UiContainerService getService() {
        ApplicationContext springCtx = ApplicationContextHolder.getApplicationContext();
        UiContainerService uics = (UiContainerService) springCtx.getBean(UiContainerService.class);
        return uics;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <I, U> Map<String, U[]> bind(Map<String, I[]> ids) {
        I[] uiContainerIds = null;

        // Keys other than "tempoReport" are ignored; a missing or zero-length array skips the
        // service and falls through to the empty String array below.
        if ((uiContainerIds = (I[]) ids.get("tempoReport")) != null && uiContainerIds.length != 0) {
            // Rejects any null id with a NullPointerException before the service is called, so no
            // partial lookup happens.
            if (Iterables.any(Arrays.asList(uiContainerIds), Predicates.isNull())) {
                throw new NullPointerException("Binding of [null] local id is not allowed");
            }
            String[] uuids = new String[uiContainerIds.length];

            // The cast requires the ids to be Long values; the returned map is keyed by those same
            // ids.
            Map<Long, String> idToUuidMap = getService().getUiContainerUuidsFromIds((Long[])uiContainerIds);

            // Output slot i always matches input slot i: with ids [5, 7] and a map of {5:"a"}, the
            // result is ["a", null], and duplicate ids get the same uuid.
            for (int i = 0; i < uiContainerIds.length; i++) {
                uuids[i] = idToUuidMap.get(uiContainerIds[i]);
            }
            return Collections.singletonMap("tempoReport", (U[])uuids);
        }
        return Collections.<String, U[]> singletonMap("tempoReport", (U[]) new String[0]);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <I, U> Map<String, I[]> find(Map<String, U[]> uuids) {
        U[] uiContainerUuids = null;
        // Mirrors bind in reverse: the uuids must be Strings, and a uuid the service does not map
        // leaves a null Long at its slot.
        if ((uiContainerUuids = (U[]) uuids.get("tempoReport")) != null && uiContainerUuids.length != 0) {
            Long[] ids = new Long[uiContainerUuids.length];
            Map<String, Long> uuidToIdMap = getService().getUiContainerIdsFromUuids((String[])uiContainerUuids);

            for (int i = 0; i < uiContainerUuids.length; i++) {
                ids[i] = uuidToIdMap.get(uiContainerUuids[i]);
            }
            return Collections.singletonMap("tempoReport", (I[])ids);
        }
        return Collections.<String, I[]> singletonMap("tempoReport", (I[]) new Long[0]);
    }
}
