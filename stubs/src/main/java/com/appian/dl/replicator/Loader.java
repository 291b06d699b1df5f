/* Stand-in for the server platform (not part of ix): reads objects of some types from their system of record. */
package com.appian.dl.replicator;

import com.appian.dl.repo.TypedRef;

import java.util.Iterator;
import java.util.Set;

public interface Loader<T, V, I> {
  boolean supports(Object type);

  Set<T> getAllSupportedTypes();

  T getType();

  int getLoadingBatchSize();

  Iterator<V> getAll();

  Iterator<V> get(Set<TypedRef<T, I>> refs);

  TypedRef<T, I> getTypedRef(V value);
}
