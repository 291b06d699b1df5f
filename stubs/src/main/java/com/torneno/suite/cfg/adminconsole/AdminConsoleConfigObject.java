/* Stand-in for the server platform (not part of ix): the settings of the admin console, by namespace-qualified key. It holds the
 * setting the code names (the encryption API access list, a set of plug-in keys, empty by default) and those the start adds. */
package com.torneno.suite.cfg.adminconsole;

import com.torneno.suite.cfg.adminconsole.administeredproperty.AdministeredProperty;

import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AdminConsoleConfigObject {
  private final Map<String, AdministeredProperty> properties = new ConcurrentHashMap<>();

  public AdminConsoleConfigObject(AdministeredProperty... more) {
    add(new AdministeredProperty("conf.plugins.ENCRYPTION_API_ACCESS_LIST", "Plug-ins allowed to use the encryption API",
        new HashSet<String>()));
    for (AdministeredProperty property : more) {
      add(property);
    }
  }

  private void add(AdministeredProperty property) {
    properties.put(property.getNamespaceQualifiedKey(), property);
  }

  /** @throws IllegalArgumentException when there is no setting with that key */
  public AdministeredProperty getPropertyByNamespaceQualifiedKey(String namespaceQualifiedKey) {
    AdministeredProperty property = namespaceQualifiedKey == null ? null : properties.get(namespaceQualifiedKey);
    if (property == null) {
      throw new IllegalArgumentException("No administered property " + namespaceQualifiedKey);
    }
    return property;
  }
}
