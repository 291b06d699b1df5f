/* Stand-in for the server platform (not part of ix): the kinds of administered properties, with their display names. */
package com.torneno.suite.cfg.adminconsole;

import java.util.Locale;

public enum PropertyType {
  EXTERNAL_SYSTEM("Third-Party Credentials"),
  DATA_SOURCE("Data Source");

  private final String displayType;

  PropertyType(String displayType) {
    this.displayType = displayType;
  }

  /** The display name (the stand-in has English only). */
  public String getDisplayType(Locale locale) {
    return displayType;
  }
}
