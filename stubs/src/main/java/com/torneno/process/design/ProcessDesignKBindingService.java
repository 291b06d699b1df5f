/* Stand-in for the server platform (not part of ix): the K half of the hybrid "process-design-binding-service". The ix
 * Java half (ProcessDesignBindingServiceJavaImpl) binds datatypes itself and hands every other type to this one, which
 * binds process models and process model folders (ix type keys "processModel", "processModelFolder") between ids and
 * uuids from the process design service. An id or uuid of no object binds to null. */
package com.torneno.process.design;

import com.torneno.ix.binding.BindingService;
import com.torneno.services.ServiceContext;

import java.util.HashMap;
import java.util.Map;

public class ProcessDesignKBindingService implements BindingService {
  private final ExtendedProcessDesignServiceImpl processDesignService;

  public ProcessDesignKBindingService(ExtendedProcessDesignServiceImpl processDesignService) {
    this.processDesignService = processDesignService;
  }

  /** Binds the same for every caller. */
  @Override
  public void setServiceContext(ServiceContext sc) {
  }

  @Override
  @SuppressWarnings("unchecked")
  public <I, U> Map<String, U[]> bind(Map<String, I[]> ids) {
    Map<String, U[]> uuids = new HashMap<>();
    for (Map.Entry<String, I[]> entry : ids.entrySet()) {
      String[] bound = new String[entry.getValue().length];
      for (int i = 0; i < bound.length; i++) {
        bound[i] = processDesignService.getUuid(entry.getKey(), (Long) entry.getValue()[i]);
      }
      uuids.put(entry.getKey(), (U[]) bound);
    }
    return uuids;
  }

  @Override
  @SuppressWarnings("unchecked")
  public <I, U> Map<String, I[]> find(Map<String, U[]> uuids) {
    Map<String, I[]> ids = new HashMap<>();
    for (Map.Entry<String, U[]> entry : uuids.entrySet()) {
      Long[] found = new Long[entry.getValue().length];
      for (int i = 0; i < found.length; i++) {
        found[i] = processDesignService.getId(entry.getKey(), (String) entry.getValue()[i]);
      }
      ids.put(entry.getKey(), (I[]) found);
    }
    return ids;
  }
}
