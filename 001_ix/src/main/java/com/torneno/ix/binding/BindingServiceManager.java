/*
 * Looks up the binding service that resolves IDs for each ix type key. The constructor acquires
 * each service once from the service manager with the given context and builds a fixed table from
 * type key to service. Callers then fetch a service by key. Several keys share one service
 * instance. The tempoFeed service is built directly rather than acquired.
 */
package com.torneno.ix.binding;

import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceManager;

import java.util.HashMap;
import java.util.Map;

class BindingServiceManager {

  /**
   * Filled once in the constructor and never changed afterwards; values are shared, so "user",
   * "group" and "groupType" all return the same instance.
   */
  private final Map<String, BindingService> bindingServiceMappings;

  public BindingServiceManager(ServiceManager serviceManager, ServiceContext sc) {
    this.bindingServiceMappings = createBindingServiceMappings(serviceManager, sc);
  }

  /**
   * An unknown key, including null, throws IllegalArgumentException instead of returning null, so
   * callers can use the result without a null check.
   */
  public BindingService getBindingService(String typeKey) {
    BindingService bindingService = bindingServiceMappings.get(typeKey);
    if (bindingService == null) {
      throw new IllegalArgumentException("Could not find a binding service for the \"" + typeKey + "\" ix type");
    }

    return bindingService;
  }

  /**
   * Each acquired object is cast to BindingService, so a registered service of another type fails
   * here with ClassCastException during construction.
   */
  private Map<String, BindingService> createBindingServiceMappings(ServiceManager serviceManager, ServiceContext sc) {
    final Map<String, BindingService> m = new HashMap<String, BindingService>();
    BindingService personalization = (BindingService) serviceManager
        .acquire("personalization-binding-service", sc);
    m.put("user", personalization);
    m.put("group", personalization);
    m.put("groupType", personalization);

    BindingService content = (BindingService) serviceManager.acquire("content-binding-service", sc);
    m.put("content", content);
    m.put("dataStore", content);

    BindingService portal = (BindingService) serviceManager.acquire("portal-binding-service", sc);
    m.put("page", portal);
    m.put("portlet", portal);

    BindingService forums = (BindingService) serviceManager.acquire("forums-binding-service", sc);
    m.put("forum", forums);

    BindingService processDesign = (BindingService) serviceManager.acquire("process-design-binding-service", sc);
    m.put("processModel", processDesign);
    m.put("processModelFolder", processDesign);
    m.put("datatype", processDesign);

    BindingService application = (BindingService) serviceManager.acquire("application-binding-service", sc);
    m.put("application", application);

    // Built with the same context as the acquired services.
    BindingService tempoFeed = new TempoFeedBindingService(sc);
    m.put("tempoFeed", tempoFeed);

    return m;
  }

}
