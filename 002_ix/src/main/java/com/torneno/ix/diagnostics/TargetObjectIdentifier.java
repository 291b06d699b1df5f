/*
 * Identifies a target object, storing its uuid as the source id and its id as the destination id;
 * both must be non-null, or construction throws NullPointerException.
 */
package com.torneno.ix.diagnostics;

import com.torneno.ix.Haul;
import com.torneno.ix.Type;
import com.google.common.base.Preconditions;

public class TargetObjectIdentifier<H extends Haul<I, U>, I, U> extends ObjectIdentifier {
  public TargetObjectIdentifier(Type<H, I, U> type, final U uuid, final I id) {
    super(type, Preconditions.checkNotNull(uuid), Preconditions.checkNotNull(id));
  }

  public Object getId() {
    return dstId;
  }

  public Object getUuid() {
    return srcId;
  }
}
