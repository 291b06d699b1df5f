/* Stand-in for the server platform (not part of ix): an object an application can hold: its type, id and name. */
package com.torneno.applications.adapter;

import java.util.Objects;

public class ApplicationAssociatedObject {
  private final Long type;
  private final Object id;
  private final String name;

  public ApplicationAssociatedObject(Long type, Object id, String name) {
    this.type = type;
    this.id = id;
    this.name = name;
  }

  public Long getType() {
    return type;
  }

  public String getName() {
    return name;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof ApplicationAssociatedObject && type.equals(((ApplicationAssociatedObject) o).type)
        && id.equals(((ApplicationAssociatedObject) o).id);
  }

  @Override
  public int hashCode() {
    return Objects.hash(type, id);
  }

  @Override
  public String toString() {
    return name + " (" + type + ":" + id + ")";
  }
}
