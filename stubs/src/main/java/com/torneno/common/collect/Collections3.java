/* Stand-in for the server platform (not part of ix): collection helpers. */
package com.torneno.common.collect;

import com.google.common.base.Function;

import java.util.LinkedHashSet;

public final class Collections3 {
  private Collections3() {
  }

  public static <F, T> LinkedHashSet<T> transformIntoNewLinkedHashSet(Iterable<? extends F> from, Function<? super F, ? extends T> fn) {
    LinkedHashSet<T> to = new LinkedHashSet<>();
    for (F f : from) {
      to.add(fn.apply(f));
    }
    return to;
  }
}
