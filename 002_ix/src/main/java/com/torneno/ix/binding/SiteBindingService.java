/*
 * Maps site ids to site uuids and back for the "site" entry of a request map, ignoring other keys.
 * Each call makes one batched SiteTemplateService lookup and puts the results back into input
 * order.
 */
package com.torneno.ix.binding;

import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.kougar.mapper.parameters.UuidMapParameterConverter;
import com.torneno.kougar.mapper.parameters.annotations.ConvertWith;
import com.torneno.services.ServiceContext;
import com.torneno.sites.backend.SiteTemplateService;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

public class SiteBindingService implements BindingService {
	private ServiceContext sc;

	public SiteBindingService(ServiceContext sc) {
		setServiceContext(sc);
	}

	public void  setServiceContext(ServiceContext sc) {
		this.sc = sc;
	}

	@Override
	public <I,U> Map<String, U[]> bind(Map<String,I[]> ids) {
		I[] siteIds = ids.get("site");

		// Missing or empty input returns an empty String array without a service call; any null id
		// throws NullPointerException before the lookup.
		if (siteIds == null || siteIds.length == 0) {
			return Collections.singletonMap("site", (U[])new String[0]);
		}
		else if(Iterables.any(Arrays.asList(siteIds), Predicates.isNull())) {
			throw new NullPointerException("Binding of [null] local id is not allowed");
		}

		String[] uuids = new String[siteIds.length];
		SiteTemplateService service = getService();
		// The id array must be a Long[] at runtime for this cast; duplicate ids each receive the
		// same uuid, and ids the service does not return stay null.
		Map<Long,String> idToUuidMap = service.getUuidsFromIds((Long[]) siteIds);
		for (int i = 0; i < siteIds.length; i++) {
			uuids[i] = idToUuidMap.get(siteIds[i]);
		}

		return Collections.singletonMap("site", (U[])uuids);
	}

	@Override
	public <I,U> Map<String,I[]> find(@ConvertWith(UuidMapParameterConverter.class) Map<String,U[]> uuids) {
		U[] siteUuids = uuids.get("site");

		if (siteUuids == null || siteUuids.length == 0) {
			// Mirrors bind: when there are no uuids, it returns an empty Long array and makes no
			// service call.
			return Collections.singletonMap("site", (I[])new Long[0]);
		}

		Long[] ids = new Long[siteUuids.length];
		SiteTemplateService service = getService();
		Map<String,Long> uuidToIdMap = service.getIdsFromUuids((String[]) siteUuids);
		for (int i = 0; i < siteUuids.length; i++) {
			ids[i] = uuidToIdMap.get(siteUuids[i]);
		}

		return Collections.singletonMap("site", (I[])ids);
	}

	private SiteTemplateService getService() {
		return ApplicationContextHolder.getBean(SiteTemplateService.class);
	}
}
