/* Stand-in for the server platform (not part of ix): hands out the platform's legacy (hybrid) services by name. */
package com.torneno.services;

public interface ServiceManager {
  Object acquire(String serviceName, ServiceContext sc);
}
