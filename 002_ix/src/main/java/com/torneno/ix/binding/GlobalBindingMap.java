/*
 * Holds, for each Type, an insertion-ordered map from UUID to local id, with createInstance
 * supplying a LinkedHashMap per type. It can copy its keys or values into id maps, invert into a
 * LocalBindingMap, sort a given GlobalIdMap's UUIDs by binding state, and drop the bindings for
 * given UUIDs.
 */
package com.torneno.ix.binding;

import com.torneno.ix.AbstractMapTypeMap;
import com.torneno.ix.GlobalIdMap;
import com.torneno.ix.Haul;
import com.torneno.ix.LocalIdMap;
import com.torneno.ix.Type;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class GlobalBindingMap extends AbstractMapTypeMap<Map<?, ?>> {

  @Override
  public final <H extends Haul<I, U>, I, U> Map<U, I> get(Type<H, I, U> type) {
    return (Map<U, I>) super.get(type);
  }

  @Override
  protected <H extends Haul<I, U>, I, U> Map<U, I> createInstance(Type<H, I, U> type) {
    return new LinkedHashMap<U, I>();
  }

  public GlobalIdMap getGlobalIdMap() {
    return new GlobalIdMap() {
      @SuppressWarnings("unchecked")
      @Override
      protected <H extends Haul<I, U>, I, U> Set<U> createInstance(Type<H, I, U> type) {
        // Copies the keys into a new set, so later changes to this map do not show in a set
        // already made.
        return new LinkedHashSet<U>(GlobalBindingMap.this.get(type).keySet());
      }
    };
  }

  public LocalIdMap getLocalIdMap() {
    return new LocalIdMap() {
      @SuppressWarnings("unchecked")
      @Override
      protected <H extends Haul<I, U>, I, U> Set<I> createInstance(Type<H, I, U> type) {
        // Values are local ids; duplicate ids collapse into one element and a null binding becomes
        // a null element.
        return new LinkedHashSet<I>(GlobalBindingMap.this.get(type).values());
      }
    };
  }

  public LocalBindingMap inverse() {
    LocalBindingMap inverse = new LocalBindingMap();
    for (Type<?, ?, ?> type : Type.ALL_TYPES) {
      inverse(type, this, inverse);
    }
    return inverse;
  }

  private static <H extends Haul<I, U>, I, U> void inverse(Type<H, I, U> type, GlobalBindingMap src, LocalBindingMap target) {
    Map<U, I> srcMap = src.get(type);
    for (Map.Entry<U, I> srcEntry : srcMap.entrySet()) {
      // When two UUIDs share an id, the one later in iteration order overwrites the earlier in the
      // inverse.
      target.<H, I, U> get(type).put(srcEntry.getValue(), srcEntry.getKey());
    }
  }

  public GlobalIdMap getIdsWithNoBinding(GlobalIdMap ids) {
    GlobalIdMap result = new GlobalIdMap();
    for (Type type : Type.ALL_TYPES) {
      for (Object id : ids.get(type)) {
        // Only a missing key counts; a UUID bound to null is treated as bound here.
        if (!this.get(type).containsKey(id)) {
          result.get(type).add(id);
        }
      }
    }
    return result;
  }

  public GlobalIdMap getIdsWithNullBinding(GlobalIdMap ids) {
    GlobalIdMap result = new GlobalIdMap();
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

  public GlobalIdMap getUnboundIds(GlobalIdMap ids) {
    GlobalIdMap result = new GlobalIdMap();
    for (Type type : Type.ALL_TYPES) {
      for (Object id : ids.get(type)) {
        // get returns null for both a missing key and a null value, so this is the union of the
        // two checks above.
        if (this.get(type).get(id) == null) {
          result.get(type).add(id);
        }
      }
    }
    return result;
  }
  
  public void removeAll(GlobalIdMap toRemove) {
	  for (Type<?, ?, ?> type : Type.ALL_TYPES) {
		  // Removing through keySet drops the whole entry for each listed UUID; UUIDs not present
		  // are ignored.
		  this.get(type).keySet().removeAll(toRemove.get(type));
	  }
  }
}
