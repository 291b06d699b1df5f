/*
 * Narrows export analysis to chosen types: remaining ids are reported only for included types,
 * every other type reports an empty set, and only datatype references count as unresolved.
 */
package com.torneno.ix.analysis;

import com.torneno.ix.Haul;
import com.torneno.ix.LocalIdMap;
import com.torneno.ix.Type;
import com.torneno.ix.binding.RefMd;
import com.torneno.services.ServiceContext;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public final class ImpactAnalysisDriver extends ExportAnalysisDriver {

  private final Set<Type<?, ?, ?>> include;

  public ImpactAnalysisDriver(ServiceContext sc, Type<?, ?, ?>... include) {
    super(sc);
    // The LinkedHashSet drops duplicate types and keeps the given order; with no arguments, every
    // type reports empty.
    this.include = new LinkedHashSet<Type<?, ?, ?>>(Arrays.asList(include));
  }

  @Override
  public LocalIdMap getRemaining() {
    return new LocalIdMap() {
      @Override
      protected <H extends Haul<I, U>, I, U> Set<I> createInstance(Type<H, I, U> type) {
        if (include.contains(type)) {
          // Qualified super calls the driver's inherited get, not the anonymous map's own lookup.
          return ImpactAnalysisDriver.super.get(type).getRemaining();
        }
        return new LinkedHashSet<I>();
      }
    };
  }

  @Override
  public boolean unresolvedReference(Type<?, ?, ?> type, Object sourceId, RefMd md) {
    return type == Type.DATATYPE;
  }
}
