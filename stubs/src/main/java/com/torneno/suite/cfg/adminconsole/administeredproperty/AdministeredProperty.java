/* Stand-in for the server platform (not part of ix): a setting of the admin console: its key, display name, default and value. */
package com.torneno.suite.cfg.adminconsole.administeredproperty;

import java.util.Objects;

public class AdministeredProperty {
  private final String namespaceQualifiedKey;
  private final String displayName;
  private final Object defaultValue;
  private Object value;

  public AdministeredProperty(String namespaceQualifiedKey, String displayName, Object defaultValue) {
    this.namespaceQualifiedKey = namespaceQualifiedKey;
    this.displayName = displayName;
    this.defaultValue = defaultValue;
    this.value = defaultValue;
  }

  public String getNamespaceQualifiedKey() {
    return namespaceQualifiedKey;
  }

  public String getDisplayName() {
    return displayName;
  }

  public synchronized Object getValue() {
    return value;
  }

  public synchronized void setValue(Object value) {
    this.value = value;
  }

  public synchronized boolean isDefaultValue() {
    return Objects.equals(value, defaultValue);
  }

  public synchronized void setToDefault() {
    value = defaultValue;
  }
}
