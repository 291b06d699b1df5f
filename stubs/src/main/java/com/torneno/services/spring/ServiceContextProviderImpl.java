/* Stand-in for the server platform (not part of ix): supplies a service context for the user of the current thread's
 * Spring security context (see SpringSecurityContextHelper), or for the administrator when the thread has none. */
package com.torneno.services.spring;

import com.torneno.security.SecurityConstants;
import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceContextFactory;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

public class ServiceContextProviderImpl implements ServiceContextProvider {
  @Override
  public ServiceContext get() {
    Authentication auth = SecurityContextHolder.getContext().getAuthentication();
    ServiceContext sc = new ServiceContext(auth == null ? SecurityConstants.ADMIN_USERNAME : auth.getName());
    ServiceContextFactory.populateServiceContextI18nSettings(sc);
    return sc;
  }
}
