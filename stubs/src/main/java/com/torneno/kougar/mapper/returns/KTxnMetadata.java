/* Stand-in for the server platform (not part of ix): the metadata of one K transaction: its id, time and operations. */
package com.torneno.kougar.mapper.returns;

import java.sql.Timestamp;
import java.util.List;

public class KTxnMetadata {
  private final long id;
  private final Timestamp ts;
  private final List<KTxnOp> ops;

  public KTxnMetadata(long id, Timestamp ts, List<KTxnOp> ops) {
    this.id = id;
    this.ts = ts;
    this.ops = ops;
  }

  public long getId() {
    return id;
  }

  public Timestamp getTs() {
    return ts;
  }

  public Iterable<KTxnOp> getOps() {
    return ops;
  }

  @Override
  public String toString() {
    return "KTxnMetadata[id=" + id + ", ts=" + ts + ", ops=" + ops + "]";
  }
}
