/*
 * Binding service for process design types that resolves the "datatype" key itself through the
 * type service and passes every other key to a wrapped service. Both bind and find split the
 * request. Datatype entries are resolved locally by ID to qualified-name lookups or the reverse,
 * the other keys go to the wrapped service, and the two answers are merged into one map.
 * setServiceContext and setKougarService must both run before bind or find, because ts and
 * kBindingService start null.
 */
package com.torneno.ix.binding;

import com.torneno.kougar.services.HybridServiceJavaComponent;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.type.util.DatatypeUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

public class ProcessDesignBindingServiceJavaImpl implements HybridServiceJavaComponent<BindingService>, BindingService {

  /**
   * Set only by setServiceContext; used for every datatype lookup.
   */
  private TypeService ts;
  /**
   * Receives every key except "datatype"; set only by setKougarService.
   */
  private BindingService kBindingService;

  public void setServiceContext(ServiceContext sc) {
    ts = ServiceLocator.getTypeService(sc);
  }

  public void setKougarService(BindingService kougarService) {
    kBindingService = kougarService;
  }

  @Override
  public <I, U> Map<String, U[]> bind(Map<String, I[]> ids) {
    if (!ids.containsKey("datatype")) {
      return (Map<String, U[]>) kBindingService.<I, U>bind(ids);
    } else {
      I[] datatypeIds = (I[]) ids.get("datatype");
      U[] datatypeQNames = (U[]) bindDatatypes(datatypeIds);
      // A request holding only "datatype" never reaches the wrapped service.
      if (ids.size() == 1) {
        return Collections.singletonMap("datatype", datatypeQNames);
      } else {
        // Removes "datatype" from a copy, so the caller's map is left unchanged.
        Map<String, I[]> idsCopy = new HashMap<String, I[]>(ids);
        idsCopy.remove("datatype");
        Map<String, U[]> result = (Map<String, U[]>) kBindingService.<I, U>bind(idsCopy);
        // put writes into the map returned by the wrapped service, so that map must be modifiable.
        result.put("datatype", datatypeQNames);
        return result;
      }
    }
  }

  /**
   * The result array lines up by index with the input. An ID whose lookup throws leaves null at
   * its slot, and the binder later drops it. A null ID throws NullPointerException, and a non-Long
   * element fails the cast. Example: IDs [10, 11] where the lookup for 11 throws gives [name of
   * 10, null].
   */
  private QName[] bindDatatypes(Object[] datatypeIds) {
    QName[] datatypeQNames = new QName[datatypeIds.length];
    for (int i = 0; i < datatypeQNames.length; i++) {
      Long datatypeId = (Long) datatypeIds[i];
      if (datatypeId == null) {
        // the datatypeId isn't allowed to be null
        throw new NullPointerException("Null argument not allowed");
      }
      Datatype dt;
      try {
        dt = DatatypeUtils.getDatatype(datatypeId, ts);
      } catch (Exception e) {
        continue;
      }
      datatypeQNames[i] = dt.getQualifiedName();
    }
    return datatypeQNames;
  }

  @Override
  public <I, U> Map<String, I[]> find(Map<String, U[]> uuids) {
    if (!uuids.containsKey("datatype")) {
      return (Map<String, I[]>) kBindingService.<I, U>find(uuids);
    } else {
      U[] datatypeQNames = (U[]) uuids.get("datatype");
      I[] datatypeIds = (I[]) findDatatypes(datatypeQNames);
      if (uuids.size() == 1) {
        return Collections.singletonMap("datatype", datatypeIds);
      } else {
        Map<String, U[]> uuidsCopy = new HashMap<String, U[]>(uuids);
        uuidsCopy.remove("datatype");
        Map<String, I[]> result = (Map<String, I[]>) kBindingService.<I, U>find(uuidsCopy);
        result.put("datatype", datatypeIds);
        return result;
      }
    }
  }

  /**
   * Null names and names with no datatype leave null at that index. Unlike bindDatatypes, an
   * exception from getDatatype propagates to the caller.
   */
  private Long[] findDatatypes(Object[] datatypeQNames) {
    Long[] datatypeIds = new Long[datatypeQNames.length];
    for (int i = 0; i < datatypeIds.length; i++) {
      QName qName = (QName) datatypeQNames[i];
      if (qName != null) {
        Datatype dt = DatatypeUtils.getDatatype(qName, ts);
        if (dt != null) {
          datatypeIds[i] = dt.getId();
        }
      }
    }
    return datatypeIds;
  }

}
