/* Stand-in for the server platform (not part of ix): makes service contexts. */
package com.torneno.services;

import com.torneno.security.SecurityConstants;

import java.util.Locale;
import java.util.TimeZone;

public final class ServiceContextFactory {
  private ServiceContextFactory() {
  }

  public static ServiceContext getAdministratorServiceContext() {
    ServiceContext sc = new ServiceContext(SecurityConstants.ADMIN_USERNAME);
    populateServiceContextI18nSettings(sc);
    return sc;
  }

  /** Gives the context the server's locale and time zone where it has none. */
  public static void populateServiceContextI18nSettings(ServiceContext sc) {
    if (sc.getLocale() == null) {
      sc.setLocale(Locale.US);
    }
    if (sc.getTimeZone() == null) {
      sc.setTimeZone(TimeZone.getTimeZone("UTC"));
    }
  }
}
