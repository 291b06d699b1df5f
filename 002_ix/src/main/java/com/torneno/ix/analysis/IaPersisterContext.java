package com.torneno.ix.analysis;

import com.torneno.ix.analysis.index.ObjectRelationshipsService;
import com.torneno.type.ExtendedDataTypeProvider;
import com.google.common.base.Preconditions;

/**
 * Context object holding the {@link ObjectRelationshipsService}, {@link ExtendedDataTypeProvider} and
 * {@link SourceLookup} used by {@link IaPersister}.
 */
public class IaPersisterContext {

  public final ObjectRelationshipsService ors;
  public final ExtendedDataTypeProvider dtp;
  public final SourceLookup sourceLookup;

  public IaPersisterContext(ObjectRelationshipsService ors, ExtendedDataTypeProvider dtp, SourceLookup sourceLookup) {
    this.ors = Preconditions.checkNotNull(ors);
    this.dtp = Preconditions.checkNotNull(dtp);
    this.sourceLookup = Preconditions.checkNotNull(sourceLookup);
  }

}
