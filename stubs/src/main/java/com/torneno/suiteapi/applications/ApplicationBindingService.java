/* Stand-in for the server platform (not part of ix): the "application-binding-service", which maps the ids of
 * applications to their uuids and back. */
package com.torneno.suiteapi.applications;

import com.torneno.ix.binding.BindingService;
import com.torneno.services.ServiceContext;

import java.util.HashMap;
import java.util.Map;

public class ApplicationBindingService implements BindingService {
  private final ApplicationServiceImpl applications;

  public ApplicationBindingService(ApplicationServiceImpl applications) {
    this.applications = applications;
  }

  /** The answers are the same for every service context. */
  @Override
  public void setServiceContext(ServiceContext sc) {
  }

  @Override
  @SuppressWarnings("unchecked")
  public <I, U> Map<String, U[]> bind(Map<String, I[]> ids) {
    Map<String, U[]> result = new HashMap<>();
    for (Map.Entry<String, I[]> entry : ids.entrySet()) {
      check(entry.getKey());
      I[] in = entry.getValue();
      String[] out = new String[in.length];
      for (int i = 0; i < in.length; i++) {
        out[i] = applications.getUuid((Long) in[i]);
      }
      result.put(entry.getKey(), (U[]) out);
    }
    return result;
  }

  @Override
  @SuppressWarnings("unchecked")
  public <I, U> Map<String, I[]> find(Map<String, U[]> uuids) {
    Map<String, I[]> result = new HashMap<>();
    for (Map.Entry<String, U[]> entry : uuids.entrySet()) {
      check(entry.getKey());
      U[] in = entry.getValue();
      Long[] out = new Long[in.length];
      for (int i = 0; i < in.length; i++) {
        out[i] = applications.getId((String) in[i]);
      }
      result.put(entry.getKey(), (I[]) out);
    }
    return result;
  }

  private static void check(String typeKey) {
    if (!"application".equals(typeKey)) {
      throw new UnsupportedOperationException("Cannot bind \"" + typeKey + "\" ids");
    }
  }
}
