package com.torneno.ix.analysis;

import com.appian.dl.repo.TypedRef;

/**
 * Resolves a typed ref to its object; the caching implementation returns null when unavailable.
 */
interface TypedRefValueProvider {
  Object get(TypedRef<Object, Object> ref);
}
