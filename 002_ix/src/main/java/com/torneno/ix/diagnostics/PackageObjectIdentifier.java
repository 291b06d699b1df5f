/*
 * Identifies a package object by type, source id and destination id, exposing both ids, either of
 * which may be null.
 */
package com.torneno.ix.diagnostics;

import com.torneno.ix.Type;

public class PackageObjectIdentifier extends ObjectIdentifier {
  PackageObjectIdentifier(Type<?, ?, ?> type, final Object sourceId, final Object destinationId) {
    super(type, sourceId, destinationId);
  }

  public Object getSrcId() {
    return srcId;
  }

  public Object getDstId() {
    return dstId;
  }
}
