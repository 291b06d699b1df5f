/* Stand-in for the server platform (not part of ix): the class loaders of the server. The stand-in host runs outside
 * any web application, so it has no web-application class loader. */
package com.torneno.common.config;

public final class ConfigurationLoader {
  private ConfigurationLoader() {
  }

  public static ClassLoader getWebAppClassLoader() {
    return null;
  }
}
