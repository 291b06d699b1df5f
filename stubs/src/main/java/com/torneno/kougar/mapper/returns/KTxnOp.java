/* Stand-in for the server platform (not part of ix): one operation of a K transaction, an upsert or delete of some objects. */
package com.torneno.kougar.mapper.returns;

import java.util.List;

public class KTxnOp {
  public enum KTxnOpType {
    UPSERT, DELETE
  }

  private final KTxnOpType op;
  private final List<KTypedRef> refs;

  public KTxnOp(KTxnOpType op, List<KTypedRef> refs) {
    this.op = op;
    this.refs = refs;
  }

  public KTxnOpType getOp() {
    return op;
  }

  public Iterable<KTypedRef> getRefs() {
    return refs;
  }

  @Override
  public String toString() {
    return op + refs.toString();
  }
}
