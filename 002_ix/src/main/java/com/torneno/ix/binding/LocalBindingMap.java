/*
 * Holds, for each Type, an insertion-ordered map from local id to UUID, the reverse direction of
 * GlobalBindingMap. It can collect its UUIDs into a GlobalIdMap, invert into a GlobalBindingMap,
 * and sort a given LocalIdMap's ids by whether they are missing, bound to null, or either.
 */
package com.torneno.ix.binding;

import com.torneno.ix.AbstractLocalIdMapTypeMap;
import com.torneno.ix.GlobalIdMap;
import com.torneno.ix.Haul;
import com.torneno.ix.LocalIdMap;
import com.torneno.ix.Type;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Map from Local Id to GUID
 * 
 */
public class LocalBindingMap extends AbstractLocalIdMapTypeMap<Object> {
  @Override
  protected <H extends Haul<I, U>, I, U> Map<I, U> createInstance(Type<H, I, U> type) {
    return new LinkedHashMap<I, U>();
  }

  @SuppressWarnings("unchecked")
  public <H extends Haul<I, U>, I, U> Map<I, U> getBindings(Type<H, I, U> type) {
    // Typed view of the base class's per-type map, which createInstance makes as a LinkedHashMap.
    return (Map<I, U>) super.get(type);
  }

  public <H extends Haul<I, U>, I, U> void put(Type<H, I, U> type, I id, U uuid) {
    this.<H, I, U> get(type).put(id, uuid);
  }

  public GlobalIdMap getGlobalIdMap() {
    return new GlobalIdMap() {
      @SuppressWarnings("unchecked")
      @Override
      protected <H extends Haul<I, U>, I, U> Set<U> createInstance(Type<H, I, U> type) {
        // Copies the UUID values into a new set; duplicates collapse and later changes are not
        // reflected in a set already made.
        return new LinkedHashSet<U>(LocalBindingMap.this.getBindings(type).values());
      }
    };
  }

  public GlobalBindingMap inverse() {
    GlobalBindingMap inverse = new GlobalBindingMap();
    for (Type<?, ?, ?> type : Type.ALL_TYPES) {
      inverse(type, this, inverse);
    }
    return inverse;
  }

  private static <H extends Haul<I, U>, I, U> void inverse(Type<H, I, U> type, LocalBindingMap src, GlobalBindingMap target) {
    Map<I, U> srcMap = src.getBindings(type);
    for (Map.Entry<I, U> srcEntry : srcMap.entrySet()) {
      // Two ids with the same UUID collide and the later id wins in the inverse; a null UUID
      // becomes a null key.
      target.<H, I, U> get(type).put(srcEntry.getValue(), srcEntry.getKey());
    }
  }

  public LocalIdMap getIdsWithNoBinding(LocalIdMap ids) {
    LocalIdMap result = new LocalIdMap();
    for (Type type : Type.ALL_TYPES) {
      for (Object id : ids.get(type)) {
        // Only a missing key counts; an id bound to null is treated as bound here.
        if (!this.get(type).containsKey(id)) {
          result.get(type).add(id);
        }
      }
    }
    return result;
  }

  public LocalIdMap getIdsWithNullBinding(LocalIdMap ids) {
    LocalIdMap result = new LocalIdMap();
    for (Type type : Type.ALL_TYPES) {
      for (Object id : ids.get(type)) {
        // Key present but mapped to null.
        if (this.get(type).containsKey(id) && this.get(type).get(id) == null) {
          result.get(type).add(id);
        }
      }
    }
    return result;
  }

  public LocalIdMap getUnboundIds(LocalIdMap ids) {
    LocalIdMap result = new LocalIdMap();
    for (Type type : Type.ALL_TYPES) {
      for (Object id : ids.get(type)) {
        // get returns null for both a missing and a null binding, so this is the union of the two
        // checks above.
        if (this.get(type).get(id) == null) {
          result.get(type).add(id);
        }
      }
    }
    return result;
  }
}
