package com.torneno.ix.binding;

/**
 * A {@link Binding} whose results can be seeded: a source id added to the cache binds to the given target id
 * without a look-up.
 *
 * @param <X> the source ID type
 * @param <Y> the target ID type
 */
public interface CachingBinding<X, Y> extends Binding<X, Y> {
  void addToCache(X srcId, Y dstId);
}
