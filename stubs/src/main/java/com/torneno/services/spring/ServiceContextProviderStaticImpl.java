/* Stand-in for the server platform (not part of ix): always supplies the one service context it was given. */
package com.torneno.services.spring;

import com.torneno.services.ServiceContext;

public class ServiceContextProviderStaticImpl implements ServiceContextProvider {
  private final ServiceContext sc;

  public ServiceContextProviderStaticImpl(ServiceContext sc) {
    this.sc = sc;
  }

  @Override
  public ServiceContext get() {
    return sc;
  }
}
