/* Stand-in for the server platform (not part of ix): the caller of a service: its user, locale and time zone. */
package com.torneno.services;

import java.io.Serializable;
import java.util.Locale;
import java.util.TimeZone;

public class ServiceContext implements Serializable {
  private final Identity identity;
  private Locale locale;
  private TimeZone timeZone;

  public ServiceContext(String username) {
    this.identity = new Identity(username);
  }

  public Identity getIdentity() {
    return identity;
  }

  public String getName() {
    return identity.getIdentity();
  }

  public Locale getLocale() {
    return locale;
  }

  public void setLocale(Locale locale) {
    this.locale = locale;
  }

  public TimeZone getTimeZone() {
    return timeZone;
  }

  public void setTimeZone(TimeZone timeZone) {
    this.timeZone = timeZone;
  }
}
