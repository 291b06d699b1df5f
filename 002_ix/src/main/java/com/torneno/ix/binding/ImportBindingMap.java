/*
 * Declares import binding from UUIDs to local ids, per type or in bulk for a GlobalIdMap,
 * optionally with references, into a GlobalBindingMap.
 */
package com.torneno.ix.binding;

import com.torneno.ix.GlobalIdMap;
import com.torneno.ix.Haul;
import com.torneno.ix.Type;

public interface ImportBindingMap {
  public <H extends Haul<I, U>, I, U> Binding<U, I> get(Type<H, I, U> type);

  public GlobalBindingMap bind(GlobalIdMap ids);

  public GlobalBindingMap bindReferences(GlobalIdMap ids, ReferenceContext md) throws UnresolvedException;
}
