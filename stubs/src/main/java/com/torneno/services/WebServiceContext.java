/* Stand-in for the server platform (not part of ix): the service context of a web request, with its session. */
package com.torneno.services;

public class WebServiceContext extends ServiceContext {
  private final Object session;

  public WebServiceContext(String username, Object session) {
    super(username);
    this.session = session;
  }

  public Object getSession() {
    return session;
  }
}
