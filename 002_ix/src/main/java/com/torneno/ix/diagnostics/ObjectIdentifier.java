/*
 * Identifies an object by Type, source id and destination id, with value equality over all three
 * and two text forms, one for display and one for logs.
 */
package com.torneno.ix.diagnostics;

import com.torneno.ix.Type;
import com.google.common.base.Objects;

public class ObjectIdentifier {
  private final Type<?, ?, ?> type;
  protected final Object srcId;
  protected final Object dstId;

  protected ObjectIdentifier(Type<?, ?, ?> type, final Object sourceId, final Object destinationId) {
    super();
    this.type = type;
    this.srcId = sourceId;
    this.dstId = destinationId;
  }

  public Type<?, ?, ?> getType() {
    return type;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    // Comparing runtime classes means a package identifier and a target identifier with equal
    // fields are never equal.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    final ObjectIdentifier that = (ObjectIdentifier) o;
    return Objects.equal(type, that.type) && Objects.equal(srcId, that.srcId) && Objects.equal(dstId, that.dstId);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(type, srcId, dstId);
  }

  @Override
  public String toString() {
    return type + " " + srcId + (dstId == null ? "" : " " + dstId);
  }

  /**
   * Unlike toString, drops the destination id when it equals the source id: with type T, source a1
   * and destination a1 gives "T a1", while destination b2 gives "T a1 b2".
   */
  public String toLogString() {
    StringBuilder stringBuilder = new StringBuilder()
        .append(type)
        .append(" ")
        .append(srcId);

    if((dstId != null) && !dstId.equals(srcId)) {
      stringBuilder
        .append(" ")
        .append(dstId);
    }

    return stringBuilder.toString();

  }
}
