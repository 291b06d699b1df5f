/* Stand-in for the server platform (not part of ix): a reference and the transaction that changed it. */
package com.appian.dl.replicator;

import com.appian.dl.repo.TypedRef;

import java.util.Objects;

public final class TxnIdAndTypedRef<T, I> {
  private final long txnId;
  private final TypedRef<T, I> typedRef;

  public TxnIdAndTypedRef(long txnId, TypedRef<T, I> typedRef) {
    this.txnId = txnId;
    this.typedRef = typedRef;
  }

  public long getTxnId() {
    return txnId;
  }

  public TypedRef<T, I> getTypedRef() {
    return typedRef;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof TxnIdAndTypedRef && txnId == ((TxnIdAndTypedRef<?, ?>) o).txnId
        && Objects.equals(typedRef, ((TxnIdAndTypedRef<?, ?>) o).typedRef);
  }

  @Override
  public int hashCode() {
    return Objects.hash(txnId, typedRef);
  }

  @Override
  public String toString() {
    return "{txnId=" + txnId + ", ref=" + typedRef + "}";
  }
}
