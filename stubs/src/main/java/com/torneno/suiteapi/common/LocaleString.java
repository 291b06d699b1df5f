/* Stand-in for the server platform (not part of ix): a display name by locale. The stand-in keeps one text,
 * given for no particular locale, which answers for every locale. */
package com.torneno.suiteapi.common;

import java.io.Serializable;
import java.util.Locale;

public class LocaleString implements Serializable {
  private final String text;

  public LocaleString(String text) {
    this.text = text;
  }

  /** Whether a text was given for this very locale (never: the text is locale-neutral). */
  public boolean containsLocale(Locale locale) {
    return false;
  }

  public String get(Locale locale) {
    return text;
  }

  @Override
  public String toString() {
    return text;
  }
}
