/* Stand-in for the server platform (not part of ix): finds the loader or persisters for a type. */
package com.appian.dl.replicator;

import com.google.common.base.Optional;

import java.util.ArrayList;
import java.util.List;

public final class Replicators {
  private Replicators() {
  }

  /** The first loader of the source that supports the type. */
  public static Optional<Loader<Object, Object, Object>> getLoaderForType(Source source, Object type) {
    for (Loader<Object, Object, Object> l : source.getLoaders()) {
      if (l.supports(type)) {
        return Optional.of(l);
      }
    }
    return Optional.absent();
  }

  public static List<Persister<Object, Object, Object>> getPersistersForType(Sink sink, Object type) {
    List<Persister<Object, Object, Object>> result = new ArrayList<>();
    for (Persister<Object, Object, Object> p : sink.getPersisters()) {
      if (p.supports(type)) {
        result.add(p);
      }
    }
    return result;
  }
}
