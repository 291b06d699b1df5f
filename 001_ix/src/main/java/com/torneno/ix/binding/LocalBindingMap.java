/*
 * Holds per-type tables from local IDs to global IDs, each a LinkedHashMap so insertion order is
 * kept. ExportBinderMap.bind fills these tables. The class can expose the bound global IDs as a
 * GlobalIdMap and can flip itself into a GlobalBindingMap.
 */
package com.torneno.ix.binding;

import com.torneno.ix.AbstractLocalIdMapTypeMap;
import com.torneno.ix.GlobalIdMap;
import com.torneno.ix.Haul;
import com.torneno.ix.Type;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Per-type mapping of local IDs to global IDs (uuid or name).
 */
public class LocalBindingMap extends AbstractLocalIdMapTypeMap<Object> {

  /*
   * (non-Javadoc)
   * @see
   * com.torneno.ix.AbstractLocalIdMapTypeMap#createInstance(com.torneno.ix.
   * Type)
   */
  @Override
  protected <H extends Haul<I, U>, I, U> Map<I, U> createInstance(Type<H, I, U> type) {
    return new LinkedHashMap<I, U>();
  }

  public GlobalIdMap getGlobalIdMap() {
    return new GlobalIdMap() {

      @Override
      protected <H extends Haul<I, U>, I, U> Set<U> createInstance(Type<H, I, U> type) {
        // Copies the values into a new set, so local IDs that share one global ID give a single
        // entry, and edits to the set do not affect this map.
        return new LinkedHashSet<U>(LocalBindingMap.this.get(type).values());
      }

    };
  }

  /**
   * When two local IDs map to the same global ID, the later entry wins. Example: {1→"a", 2→"a"}
   * inverts to {"a"→2}.
   */
  public GlobalBindingMap inverse() {
    GlobalBindingMap inverse = new GlobalBindingMap();

    for (Type<?, ?, ?> type : Type.ALL_TYPES) {
      inverse(type, this, inverse);
    }

    return inverse;
  }

  private static <H extends Haul<I, U>, I, U> void inverse(Type<H, I, U> type, LocalBindingMap src, GlobalBindingMap target) {
    Map<I, U> srcMap = src.get(type);
    for (Map.Entry<I, U> srcEntry : srcMap.entrySet()) {
      target.get(type).put(srcEntry.getValue(), srcEntry.getKey());
    }
  }

}
