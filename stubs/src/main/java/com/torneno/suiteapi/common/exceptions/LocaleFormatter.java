/* Stand-in for the server platform (not part of ix): the locale in which a message is formatted. */
package com.torneno.suiteapi.common.exceptions;

import java.util.Locale;

public class LocaleFormatter {
  private final Locale locale;

  public LocaleFormatter(Locale locale) {
    this.locale = locale;
  }

  public Locale getLocale() {
    return locale;
  }
}
