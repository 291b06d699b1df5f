/*
 * Keeps a set of uuids for each type and offers union, difference and visitor walks, each of which
 * covers every type in Type.ALL_TYPES. Generic helpers capture each type's uuid parameter, so the
 * sets of two maps combine without raw casts.
 */
package com.torneno.ix;

import java.util.LinkedHashSet;
import java.util.Set;

public class GlobalIdMap extends AbstractCollectionTypeMap<Set<?>> {

  @Override
  protected <H extends Haul<I, U>, I, U> Set<U> createInstance(Type<H, I, U> type) {
    // LinkedHashSet keeps uuids in insertion order for iteration and visits, and a duplicate uuid
    // is stored once.
    return new LinkedHashSet<U>();
  }

  @SuppressWarnings("unchecked")
  @Override
  public <H extends Haul<I, U>, I, U> Set<U> get(Type<H, I, U> type) {
    return (Set<U>) super.get(type);
  }

  public boolean addAll(GlobalIdMap map) {
    boolean changed = false;
    for (Type<?, ?, ?> type : Type.ALL_TYPES) {
      // The non-short-circuit |= merges every type even after an earlier one reports a change.
      changed |= safeAdd(type, map);
    }
    return changed;
  }

  private <I, U> boolean safeAdd(Type<?, I, U> type, GlobalIdMap map) {
    return get(type).addAll(map.get(type));
  }

  public GlobalIdMap removeAll(GlobalIdMap map) {
    // Returns the uuids from the argument that were not found here. For example, removing {a,b}
    // from {a} empties this type and returns {b}.
    final GlobalIdMap notRemoved = new GlobalIdMap();
    for (Type<?, ?, ?> type : Type.ALL_TYPES) {
      safeRemoveAll(notRemoved, type, map);
    }
    return notRemoved;
  }

  private <I, U> void safeRemoveAll(GlobalIdMap notRemoved, Type<?, I, U> type, GlobalIdMap map) {
    final Set<U> thisSet = get(type);
    final Set<U> thatSet = map.get(type);

    for (U u : thatSet) {
      if(!thisSet.remove(u)) {
        notRemoved.get(type).add(u);
      }
    }
  }

  public interface Visitor<V> {
    <U> V visit(Type<?, ?, U> type, U uuid);
  }
  

  public <V> void map(GlobalIdMapTypeMap<V> result, Visitor<V> visitor) {
    for (Type<?, ?, ?> type : Type.ALL_TYPES) {
      mapType(type, visitor, result);
    }
  }
  private <U, V> void mapType(Type<?, ?, U> type, Visitor<V> visitor, GlobalIdMapTypeMap<V> result) {
    for (U uuid : get(type)) {
      // Each visitor result replaces any earlier value for that uuid in result.
      result.get(type).put(uuid, visitor.visit(type, uuid));
    }
  }
  

  public void forEach(Visitor<Void> visitor) {
    for (Type<?, ?, ?> type : Type.ALL_TYPES) {
      forEachType(type, visitor);
    }
  }
  private <U> void forEachType(Type<?, ?, U> type, Visitor<Void> visitor) {
    for (U uuid : get(type)) {
      visitor.visit(type, uuid);
    }
  }

}
