/* Stand-in for the server platform (not part of ix): TypedRef functions. */
package com.appian.dl.repo;

import com.google.common.base.Function;

public final class TypedRefs {
  private TypedRefs() {
  }

  public static <T, I> Function<TypedRef<T, I>, String> selectUuid() {
    return ref -> ref.getUuid();
  }
}
