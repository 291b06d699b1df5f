/* Stand-in for the server platform (not part of ix): a service that acts for the service context it is given. */
package com.torneno.services;

public interface ContextSensitiveService {
  void setServiceContext(ServiceContext sc);
}
