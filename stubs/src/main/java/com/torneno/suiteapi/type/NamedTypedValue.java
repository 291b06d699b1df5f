/* Stand-in for the server platform (not part of ix): a typed value with a name (a field of a record type, a rule
 * parameter ...). In an ix package a property of this type is written by NamedTypedValueAdapter (@XmlAnyElement). */
package com.torneno.suiteapi.type;

import java.util.Objects;

public class NamedTypedValue extends TypedValue {
  private String name;

  public NamedTypedValue() {
  }

  public NamedTypedValue(String name, Long instanceType) {
    super(instanceType);
    this.name = name;
  }

  public NamedTypedValue(String name, Long instanceType, Object value) {
    super(instanceType, value);
    this.name = name;
  }

  public NamedTypedValue(TypedValue tv, String name) {
    super(tv == null ? null : tv.getInstanceType(), tv == null ? null : tv.getValue());
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  @Override
  public boolean equals(Object o) {
    return super.equals(o) && Objects.equals(name, ((NamedTypedValue) o).name);
  }

  @Override
  public int hashCode() {
    return 31 * super.hashCode() + Objects.hashCode(name);
  }

  @Override
  public String toString() {
    return name + "=" + super.toString();
  }
}
