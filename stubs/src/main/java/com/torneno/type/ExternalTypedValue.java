/* Stand-in for the server platform (not part of ix): a typed value whose datatype is known only by name (not yet on
 * this server), with its value still in the external (XML) model. */
package com.torneno.type;

import javax.xml.namespace.QName;

public class ExternalTypedValue<T> {
  private final QName type;
  private final T value;
  private final Class<T> modelClass;

  public ExternalTypedValue(QName type, T value, Class<T> modelClass) {
    this.type = type;
    this.value = value;
    this.modelClass = modelClass;
  }

  public QName getType() {
    return type;
  }

  public T getValue() {
    return value;
  }

  public Class<T> getModelClass() {
    return modelClass;
  }

  @Override
  public String toString() {
    return "ExternalTypedValue[" + type + "]";
  }
}
