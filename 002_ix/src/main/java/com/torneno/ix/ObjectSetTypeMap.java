/*
 * Creates a new, empty LinkedHashSet for any type, so each collection this map supplies keeps
 * insertion order and holds no duplicates.
 */
package com.torneno.ix;

import java.util.LinkedHashSet;
import java.util.Set;

public class ObjectSetTypeMap extends AbstractCollectionTypeMap<Set<Object>> {
  @Override
  protected <H extends Haul<I, U>, I, U> Set<Object> createInstance(Type<H, I, U> type) {
    return new LinkedHashSet<Object>();
  }
}
