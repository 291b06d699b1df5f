/* Stand-in for the server platform (not part of ix): an upsert of one record. */
package com.appian.dl.repo;

public class ModUpsert<D, V, R> {
  private final V value;

  public ModUpsert(V value) {
    this.value = value;
  }

  public V getValue() {
    return value;
  }

  @Override
  public String toString() {
    return "upsert " + value;
  }
}
