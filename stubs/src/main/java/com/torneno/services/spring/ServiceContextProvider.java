/* Stand-in for the server platform (not part of ix): supplies the service context of the current caller. */
package com.torneno.services.spring;

import com.torneno.services.ServiceContext;

public interface ServiceContextProvider {
  ServiceContext get();
}
