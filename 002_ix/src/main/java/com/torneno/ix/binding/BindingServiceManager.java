/*
 * Resolves an ix type key to the BindingService that handles it and caches the result for the life
 * of this manager. Keys in the static table are acquired by service name from the ServiceManager
 * with the stored context. One acquisition is then cached under every type that service covers. A
 * fixed set of other keys gets a new service built with the context, or a bean taken from the
 * application context. Any other key fails with IllegalArgumentException.
 */
package com.torneno.ix.binding;

import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceManager;
import com.torneno.suite.cfg.adminconsole.AdminConsoleConfigObject;

import java.util.HashMap;
import java.util.Map;

/**
 * This class exposes a method for acquiring handles to the BindingService objects
 * responsible for looking up type values of entities.
 */
public class BindingServiceManager {
  private final ServiceManager serviceManager;
  private final ServiceContext sc;
  /**
   * Cache from type key to service instance, filled lazily by getBindingService and never cleared.
   */
  private final Map<String, BindingService> bindingServiceMappings;

  /**
   * Static routing tables, where typeToService maps a type key to a service name and
   * serviceToTypes lists the types of each name. The two must stay consistent, because
   * getBindingService iterates serviceToTypes.get(service) and a name missing there would make
   * that loop throw NullPointerException.
   */
  private static final Map<String, String> typeToService = new HashMap<String, String>();
  private static final Map<String, String[]> serviceToTypes = new HashMap<String, String[]>();

  static {
    // Set up relationship between types and their BindingService objects
    String PERSONALIZATION_BINDING_SERVICE = "personalization-binding-service";
    typeToService.put("user", PERSONALIZATION_BINDING_SERVICE);
    typeToService.put("group", PERSONALIZATION_BINDING_SERVICE);
    typeToService.put("groupType", PERSONALIZATION_BINDING_SERVICE);
    serviceToTypes.put(PERSONALIZATION_BINDING_SERVICE, new String[] {"user","group","groupType"});
    
    String CONTENT_BINDING_SERVICE = "content-binding-service";
    typeToService.put("content", CONTENT_BINDING_SERVICE);
    typeToService.put("dataStore", CONTENT_BINDING_SERVICE);
    serviceToTypes.put(CONTENT_BINDING_SERVICE, new String[] {"content", "dataStore"});
    
    String PORTAL_BINDING_SERVICE = "portal-binding-service";
    typeToService.put("page", PORTAL_BINDING_SERVICE);
    typeToService.put("portlet", PORTAL_BINDING_SERVICE);
    serviceToTypes.put(PORTAL_BINDING_SERVICE, new String[] {"page", "portlet"});
    
    String FORUMS_BINDING_SERVICE = "forums-binding-service";
    typeToService.put("forum", FORUMS_BINDING_SERVICE);
    serviceToTypes.put(FORUMS_BINDING_SERVICE, new String[] {"forum"});

    String PROCESS_DESIGN_BINDING_SERVICE = "process-design-binding-service";
    typeToService.put("processModel", PROCESS_DESIGN_BINDING_SERVICE);
    typeToService.put("processModelFolder", PROCESS_DESIGN_BINDING_SERVICE);
    typeToService.put("datatype", PROCESS_DESIGN_BINDING_SERVICE);
    serviceToTypes.put(PROCESS_DESIGN_BINDING_SERVICE, new String[] { "processModel", "processModelFolder", "datatype" });

    String APPLICATION_BINDING_SERVICE = "application-binding-service";
    typeToService.put("application", APPLICATION_BINDING_SERVICE);
    serviceToTypes.put(APPLICATION_BINDING_SERVICE, new String[] { "application" });
  }
  
  public BindingServiceManager(ServiceManager serviceManager, ServiceContext sc) {
    this.serviceManager = serviceManager;
    this.sc = sc;
    bindingServiceMappings = new HashMap<String, BindingService>();
  }

  /**
   * Lookup order is the cache first, then the service-name table, then the switch of directly
   * built or bean-backed services.
   */
  public BindingService getBindingService(String typeKey) {
    // first check to see if we've already instantiated this
    BindingService bindingService = bindingServiceMappings.get(typeKey);
    if (bindingService != null) {
      return bindingService;
    }
    
    // check to see if it's service
    String service = typeToService.get(typeKey);
    if (service != null) {
      // acquire it and register it under all of the service's types
      bindingService = (BindingService) serviceManager.acquire(service,sc);
      // Caching under all sibling types means a first call for "group" also fills "user" and
      // "groupType", so later calls for either reuse the same instance without another acquire.
      bindingServiceMappings.put(typeKey,bindingService);
      for (String type : serviceToTypes.get(service)) {
        bindingServiceMappings.put(type,bindingService);
      }
      return bindingService;
    }
    
    // Services created directly or looked up as beans
    switch (typeKey) {
    // Each case from here through "adminSetting" builds a fresh instance on first request and
    // caches it under its own key only.
    case "tempoFeed":
      TempoFeedBindingService tempoFeedBindingService = new TempoFeedBindingService(sc);
      bindingServiceMappings.put("tempoFeed",tempoFeedBindingService);
      return tempoFeedBindingService;
    case "recordType":
      RecordTypeBindingService recordTypeBindingService = new RecordTypeBindingService(sc);
      bindingServiceMappings.put("recordType", recordTypeBindingService);
      return recordTypeBindingService;
    case "tempoReport":
      bindingService = new TempoReportBindingService(sc);
      bindingServiceMappings.put(typeKey,bindingService);
      return bindingService;
    
    case "taskReport":
      bindingService = new TaskReportBindingService(sc);
      bindingServiceMappings.put(typeKey, bindingService);
      return bindingService;
      
    case "webApi":
      bindingService = new WebApiBindingService(sc);
      bindingServiceMappings.put(typeKey,bindingService);
      return bindingService;
      
    case "site":
      bindingService = new SiteBindingService(sc);
      bindingServiceMappings.put(typeKey, bindingService);
      return bindingService;

    case "adminSetting":
      // The admin-setting service wraps the AdminConsoleConfigObject bean that is fetched from the
      // application context when that service is first requested.
      AdminConsoleConfigObject adminConsoleConfigObject = (AdminConsoleConfigObject) ApplicationContextHolder.getBean(AdminConsoleConfigObject.class);
      AdministeredPropertyBindingService adminSettingBindingService = new AdministeredPropertyBindingService(adminConsoleConfigObject);
      bindingServiceMappings.put(typeKey, (adminSettingBindingService));
      return adminSettingBindingService;

    case "thirdPartyCredentials":
      // The two bean-backed services are not put in the cache, so each call fetches the bean from
      // the application context again.
      ExternalSystemBindingService extSysBindingService = (ExternalSystemBindingService) ApplicationContextHolder.getBean(ExternalSystemBindingService.class);
      return extSysBindingService;

    case "dataSource":
      DataSourceBindingService dsBindingService = (DataSourceBindingService) ApplicationContextHolder.getBean(DataSourceBindingService.class);
      return dsBindingService;

    // Unknown keys are not cached, so every call with one throws again.
    default:
      throw new IllegalArgumentException("Could not find a binding service for the \"" + typeKey + "\" ix type");
    }
  }
}
