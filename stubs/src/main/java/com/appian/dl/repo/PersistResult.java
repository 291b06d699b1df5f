/* Stand-in for the server platform (not part of ix): the records a write stored. */
package com.appian.dl.repo;

import java.util.List;

public class PersistResult<V> {
  private final List<V> persisted;

  public PersistResult(List<V> persisted) {
    this.persisted = persisted;
  }

  @Override
  public String toString() {
    return "PersistResult{persisted=" + persisted.size() + "}";
  }
}
