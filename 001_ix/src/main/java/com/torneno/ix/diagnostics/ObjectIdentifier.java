package com.torneno.ix.diagnostics;

import com.torneno.ix.Type;

/**
 * Identifies an object by its type plus source and destination identifiers,
 * although the destination identifier will be null if the object has not yet been
 * imported (which will be the case when exporting).
 *
 */
public class ObjectIdentifier {
  private final Type<?,?,?> type;
  private final Object srcId;
  private final Object dstId;

  public ObjectIdentifier(Type<?,?,?> type, Object sourceId, Object destinationId) {
    this.type = type;
    this.srcId = sourceId;
    this.dstId = destinationId;
  }

  public Type<?,?,?> getType() {
    return type;
  }

  public Object getSrcId() {
    return srcId;
  }

  public Object getDstId() {
    return dstId;
  }

  @Override
  public String toString() {
    return type + " " + srcId + (dstId==null ? "" : " "+dstId);
  }
}
