/* Stand-in for the server platform (not part of ix): a reference to an object by type, id and uuid. */
package com.appian.dl.repo;

public interface TypedRef<T, I> {
  T getType();

  I getId();

  String getUuid();
}
