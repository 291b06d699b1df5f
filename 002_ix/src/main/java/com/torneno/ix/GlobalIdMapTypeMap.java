/*
 * Keeps, for each type, an insertion-ordered map from uuid to a value. It can produce a
 * GlobalIdMap of the keys, and its bulk puts assign one value to every uuid of a GlobalIdMap.
 */
package com.torneno.ix;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class GlobalIdMapTypeMap<T> extends AbstractMapTypeMap<Map<?, T>> {
  
  @Override
  protected <H extends Haul<I, U>, I, U> Map<U, T> createInstance(Type<H, I, U> type) {
    return new LinkedHashMap<U, T>();
  }

  @SuppressWarnings("unchecked")
  @Override
  public <H extends Haul<I, U>, I, U> Map<U, T> get(Type<H, I, U> type) {
    return (Map<U, T>) super.get(type);
  }

  public GlobalIdMap getGlobalIdMap() {
    return new GlobalIdMap() {
      @Override
      protected <H extends Haul<I, U>, I, U> Set<U> createInstance(Type<H, I, U> type) {
        // Each set is a HashSet copy of the type's keys made when the set is created, not a live
        // view, and it does not keep insertion order.
        return new HashSet<U>(GlobalIdMapTypeMap.this.get(type).keySet());
      }
    };
  }

  public final <H extends Haul<I, U>, I, U> Map<U, T> put(GlobalIdMap objects, Type<H, I, U> type, T value) {
    // Reports only uuids that already held a non-null value. For example, putting v for {a,b} over
    // {a→x} returns {a→x}.
    final Map<U, T> replaced = new LinkedHashMap<U, T>();
    for (U uuid : objects.get(type)) {
      T previous = get(type).put(uuid, value);
      if (previous != null) {
        replaced.put(uuid, previous);
      }
    }
    return replaced;
  }

  public GlobalIdMapTypeMap<T> put(GlobalIdMap objects, T value) {
    GlobalIdMapTypeMap<T> replaced = new GlobalIdMapTypeMap<T>();
    for (@SuppressWarnings("rawtypes")
    Type type : Type.ALL_TYPES) {
      // The values replaced for each type are gathered into one map per type.
      replaced.get(type).putAll(put(objects, type, value));
    }
    return replaced;
  }
  
}
