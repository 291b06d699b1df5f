/*
 * Maps web API ids to uuids (bind) and uuids back to ids (find) under the fixed map key "webApi".
 * The WebApiService it uses is fetched from ApplicationContextHolder on each call. Each direction
 * reads one array and asks the service for a lookup map in a single batch call. It then fills a
 * result array index by index, so output order matches input order, and unmatched entries stay
 * null.
 */
package com.torneno.ix.binding;

import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.kougar.mapper.parameters.UuidMapParameterConverter;
import com.torneno.kougar.mapper.parameters.annotations.ConvertWith;
import com.torneno.services.ServiceContext;
import com.torneno.webapi.WebApiService;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

public class WebApiBindingService implements BindingService {
	private ServiceContext sc;

	public WebApiBindingService(ServiceContext sc) {
		setServiceContext(sc);
	}

	@Override
	public <I, U> Map<String, U[]> bind(Map<String, I[]> ids) {
		@SuppressWarnings("unchecked")
		I[] webApiIds = (I[]) ids.get("webApi");

		// No ids, or no "webApi" entry, returns an empty String array under the key instead of
		// calling the service.
		if (null == webApiIds || webApiIds.length == 0) {
			//noinspection unchecked
			return Collections.singletonMap("webApi", (U[]) new String[0]);
		}

		// A single null element, e.g. [3, null], rejects the whole batch; find does not check for
		// nulls.
		if (Iterables.any(Arrays.asList(webApiIds), Predicates.isNull())) {
			throw new NullPointerException("Binding of [null] local id is not allowed");
		}

		@SuppressWarnings({"SuspiciousToArrayCall", "unchecked"})
		U[] uuids = (U[]) new String[webApiIds.length];
		WebApiService service = getService();
		//noinspection SuspiciousToArrayCall
		Map<Long,String> idToUuidMap = service.getUuidsFromIds((Long[]) webApiIds);
		for (int i = 0; i < webApiIds.length; i++) {
			// A repeated id gets the same uuid at each position; an id the service does not know
			// leaves null.
			uuids[i] = (U) idToUuidMap.get(webApiIds[i]);
		}

		return Collections.singletonMap("webApi", uuids);
	}

	@Override
	public <I, U> Map<String, I[]> find(@ConvertWith(UuidMapParameterConverter.class) Map<String, U[]> uuids) {
		@SuppressWarnings("unchecked")
		U[] webApiUuids = (U[]) uuids.get("webApi");

		// An empty or absent uuid array returns an empty Long array under "webApi".
		if (null == webApiUuids || webApiUuids.length == 0) {
			//noinspection unchecked
			return Collections.singletonMap("webApi", (I[]) new Long[0]);
		}

		@SuppressWarnings({"SuspiciousToArrayCall", "unchecked"})
		I[] ids = (I[]) new Long[webApiUuids.length];
		WebApiService service = getService();
		//noinspection SuspiciousToArrayCall
		Map<String,Long> uuidToIdMap = service.getIdsFromUuids((String[]) webApiUuids);
		for (int i = 0; i < webApiUuids.length; i++) {
			// E.g. ["a","b"] with a service map of {a=7} yields [7, null].
			ids[i] = (I) uuidToIdMap.get(webApiUuids[i]);
		}

		return Collections.singletonMap("webApi", ids);
	}

	public void setServiceContext(ServiceContext sc) {
		this.sc = sc;
	}

	private WebApiService getService() {
		return ApplicationContextHolder.getBean(WebApiService.class);
	}

}
