/* Stand-in for the server platform (not part of ix): the K half of the hybrid "process-design-binding-service". The ix
 * Java half (ProcessDesignBindingServiceJavaImpl) binds datatypes itself and hands every other type to this one, which
 * binds process models and process model folders (ix type keys "processModel", "processModelFolder") between ids and
 * uuids from the process design service. An id or uuid of no object binds to null. */
package com.torneno.process.design;

import com.torneno.services.HostBindingService;

public class ProcessDesignKBindingService extends HostBindingService {
  private final ExtendedProcessDesignServiceImpl processDesignService;

  public ProcessDesignKBindingService(ExtendedProcessDesignServiceImpl processDesignService) {
    this.processDesignService = processDesignService;
  }

  @Override
  protected String uuid(String typeKey, Object id) {
    return processDesignService.getUuid(typeKey, (Long) id);
  }

  @Override
  protected Object id(String typeKey, String uuid) {
    return processDesignService.getId(typeKey, uuid);
  }
}
