/*
 * Declares export binding from local ids to UUIDs, per type or in bulk for a LocalIdMap,
 * optionally resolving references, into a LocalBindingMap.
 */
package com.torneno.ix.binding;

import com.torneno.ix.Haul;
import com.torneno.ix.LocalIdMap;
import com.torneno.ix.Type;

public interface ExportBindingMap {
  public <H extends Haul<I, U>, I, U> Binding<I, U> get(Type<H, I, U> type);

  public LocalBindingMap bind(LocalIdMap ids);

  public LocalBindingMap bindReferences(LocalIdMap ids, ReferenceContext md) throws UnresolvedException;

  boolean bindDeactivatedDatatypes();
}
