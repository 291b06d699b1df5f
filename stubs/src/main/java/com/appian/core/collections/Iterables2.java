/* Stand-in for the server platform (not part of ix): Iterable helpers. */
package com.appian.core.collections;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;

import java.util.Collection;
import java.util.Objects;

public final class Iterables2 {
  private Iterables2() {
  }

  /** True if both hold equal elements in the same order. */
  public static boolean equal(Iterable<?> a, Iterable<?> b) {
    return Iterables.elementsEqual(a, b);
  }

  public static int hash(Iterable<?> items) {
    int h = 1;
    for (Object o : items) {
      h = 31 * h + Objects.hashCode(o);
    }
    return h;
  }

  /** Puts each element into ifTrue or ifFalse by the predicate. */
  public static <T> void deal(Iterable<? extends T> items, Predicate<? super T> p, Collection<? super T> ifTrue,
      Collection<? super T> ifFalse) {
    for (T t : items) {
      if (p.apply(t)) {
        ifTrue.add(t);
      } else {
        ifFalse.add(t);
      }
    }
  }
}
