/* Stand-in for the server platform (not part of ix): an object known by a uuid. */
package com.torneno.type;

public interface Uuid<T> {
  T getUuid();
}
