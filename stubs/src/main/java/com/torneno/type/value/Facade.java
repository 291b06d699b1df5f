/* Stand-in for the server platform (not part of ix): a navigable view of a value. */
package com.torneno.type.value;

public interface Facade<T> {
  /** The view of the field with the name; a view of nothing when there is no such field. */
  Facade<T> valAt(String field);

  <V> V value();
}
