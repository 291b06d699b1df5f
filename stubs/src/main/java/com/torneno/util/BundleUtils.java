/* Stand-in for the server platform (not part of ix): texts from the resource bundle named after a class
 * (e.g. com/torneno/ix/AbstractDriver.properties beside the class), with the arguments filled in by MessageFormat. */
package com.torneno.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

public final class BundleUtils {
  private BundleUtils() {
  }

  public static String getText(Class<?> bundleClass, Locale locale, String key, Object... args) {
    String pattern = ResourceBundle.getBundle(bundleClass.getName(), locale, bundleClass.getClassLoader()).getString(key);
    return new MessageFormat(pattern, locale).format(args);
  }
}
