/*
 * Holds per-type tables from global IDs to local IDs, kept in LinkedHashMaps so insertion order is
 * preserved. ImportBinderMap.bind fills these tables. The class can turn its keys or its values
 * into ID-set maps. It can flip itself into a LocalBindingMap and can list which requested global
 * IDs found no local match.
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

  @SuppressWarnings("unchecked")
  @Override
  public final <H extends Haul<I, U>, I, U> Map<U, I> get(Type<H, I, U> type) {
    // The cast relies on createInstance building a Map for each type.
    return (Map<U, I>) super.get(type);
  }

  /*
   * (non-Javadoc)
   * @see
   * com.torneno.ix.AbstractMapTypeMap#createInstance(com.torneno.ix.
   * Type)
   */
  @Override
  protected <H extends Haul<I, U>, I, U> Map<U, I> createInstance(Type<H, I, U> type) {
    return new LinkedHashMap<U, I>();
  }

  public GlobalIdMap getGlobalIdMap() {
    // Each type's set is a new LinkedHashSet copied from this map's global IDs, so adding to it
    // does not change this map.
    return new GlobalIdMap() {

      @SuppressWarnings("unchecked")
      @Override
      protected <H extends Haul<I, U>, I, U> Set<U> createInstance(Type<H, I, U> type) {
        return new LinkedHashSet<U>(GlobalBindingMap.this.get(type).keySet());
      }

    };
  }

  public LocalIdMap getLocalIdMap() {
    // Values are copied into a set, so two global IDs bound to the same local ID collapse into one
    // entry.
    return new LocalIdMap() {

      @SuppressWarnings("unchecked")
      @Override
      protected <H extends Haul<I, U>, I, U> Set<I> createInstance(Type<H, I, U> type) {
        return new LinkedHashSet<I>(GlobalBindingMap.this.get(type).values());
      }

    };
  }

  /**
   * If two global IDs map to the same local ID, the later entry wins. Example: {a→1, b→1} inverts
   * to {1→b}.
   */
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
      target.get(type).put(srcEntry.getValue(), srcEntry.getKey());
    }
  }

  /**
   * Raw Type lets one loop handle IDs of every type. The method returns IDs present in ids but not
   * keys here. Example: requested {x, y} with bound {x→5} gives unbound {y}.
   */
  public GlobalIdMap getUnboundIds(GlobalIdMap ids) {
    GlobalIdMap unboundIds = new GlobalIdMap();

    for (@SuppressWarnings("rawtypes") Type type : Type.ALL_TYPES) {
      for (Object id : ids.get(type)) {
        if (!this.get(type).containsKey(id)) {
          unboundIds.get(type).add(id);
        }
      }
    }

    return unboundIds;
  }
}
