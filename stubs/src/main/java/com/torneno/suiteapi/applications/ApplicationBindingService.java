/* Stand-in for the server platform (not part of ix): the "application-binding-service", which maps the ids of
 * applications to their uuids and back. */
package com.torneno.suiteapi.applications;

import com.torneno.services.HostBindingService;

public class ApplicationBindingService extends HostBindingService {
  private final ApplicationServiceImpl applications;

  public ApplicationBindingService(ApplicationServiceImpl applications) {
    this.applications = applications;
  }

  @Override
  protected String uuid(String typeKey, Object id) {
    check(typeKey);
    return applications.getUuid((Long) id);
  }

  @Override
  protected Object id(String typeKey, String uuid) {
    check(typeKey);
    return applications.getId(uuid);
  }

  private static void check(String typeKey) {
    if (!"application".equals(typeKey)) {
      throw new UnsupportedOperationException("Cannot bind \"" + typeKey + "\" ids");
    }
  }
}
