/*
 * Answers bind and find requests by resolving the "datatype" entry locally through the extended
 * type service and passing every other entry to the delegated kougar BindingService, then merging
 * both results into one map. Both services are injected through setServiceContext and
 * setKougarService and must be set before bind or find is called. Results stay positional: slot i
 * of each returned array corresponds to slot i of the input array.
 */
package com.torneno.ix.binding;

import com.torneno.kougar.services.HybridServiceJavaComponent;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.type.ExtendedTypeService;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * A {@link BindingService} that binds/find datatypes while delegating everything else to the kougar BindingService
 */
public class ProcessDesignBindingServiceJavaImpl implements HybridServiceJavaComponent<BindingService>, BindingService {

	private ExtendedTypeService ets;
	private BindingService kBindingService;

	/**
	 * Service context to use for creating services
	 * @param sc the service context used to look up the extended type service
	 */
	public void setServiceContext(ServiceContext sc) {
		ets = (ExtendedTypeService)ServiceLocator.getService(sc, "extended-type-service");
	}

	@Override
	public void setKougarService(BindingService kougarService) {
		this.kBindingService = kougarService;
	}

	@Override
	public <I, U> Map<String, U[]> bind(Map<String, I[]> ids) {

		// Delegate all non-datatype bindings to Kougar BindingService
		if (!ids.containsKey("datatype")) {
			return kBindingService.bind(ids);
		}


		I[] datatypeIds = ids.get("datatype");
		// Each datatype id must be a non-null Long; an id the type service cannot load leaves null
		// at its slot, so ids [5, 7] with 7 unknown give [qualified name of 5, null].
		U[] datatypeQNames = (U[])this.bindDatatypes(datatypeIds);

		if (ids.size() == 1) {
			return Collections.singletonMap("datatype", datatypeQNames);
		} else {
			// Works on a copy so that the caller's map keeps its datatype entry; the delegate sees
			// only the remaining keys, and the datatype array is then added to the delegate's
			// result map.
			Map<String, I[]> idsCopy = new HashMap<String, I[]>(ids);
			idsCopy.remove("datatype");
			Map<String, U[]> result = kBindingService.bind(idsCopy);
			result.put("datatype", datatypeQNames);
			return result;
		}
	}

	private QName[] bindDatatypes(Object[] datatypeIds) {
		QName[] datatypeQNames = new QName[datatypeIds.length];
		for (int i = 0; i < datatypeQNames.length; i++) {
			Long datatypeId = (Long)datatypeIds[i];
			if (datatypeId == null) {
				throw new NullPointerException("Null argument not allowed");
			}
			Datatype dt;
			try {
				dt = ets.getType(datatypeId);
			} catch (Exception e) {
				//type doesn't exist
				continue;
			}
			datatypeQNames[i] = dt.getQualifiedName();
		}
		return datatypeQNames;
	}

	@Override
	public <I, U> Map<String, I[]> find(Map<String, U[]> uuids) {

		// Delegate all non-datatype find to Kougar BindingService
		if (!uuids.containsKey("datatype")) {
			return kBindingService.find(uuids);
		}

		U[] datatypeQNames = uuids.get("datatype");
		I[] datatypeIds = (I[])this.findDatatypes(datatypeQNames);

		if (uuids.size() == 1) {
			return Collections.singletonMap("datatype", datatypeIds);
		}
		else {
			Map<String, U[]> uuidsCopy = new HashMap<String, U[]>(uuids);
			uuidsCopy.remove("datatype");
			Map<String, I[]> result = kBindingService.find(uuidsCopy);
			result.put("datatype", datatypeIds);
			return result;
		}
	}

	private Long[] findDatatypes(Object[] datatypeQNames) {
		Long[] datatypeIds = new Long[datatypeQNames.length];
		for (int i = 0; i < datatypeIds.length; i++) {
			QName qName = (QName)datatypeQNames[i];
			if (qName != null) {
				Datatype dt = ets.getTypeByQualifiedName(qName);
				if (dt == null) {
					// A qualified name with no active type falls back to the last version of a
					// deactivated type; a null name, or no match at all, leaves that id slot null.
					dt = ets.getLastVersionOfDeactivatedTypeByQualifiedName(qName);
				}
				if (dt != null) {
					datatypeIds[i] = dt.getId();
				}
			}
		}
		return datatypeIds;
	}
}
