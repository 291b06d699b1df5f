/* Stand-in for the server platform (not part of ix): a loaded object and the transaction it is current as of. */
package com.appian.dl.replicator;

public final class TxnIdAndValue<V> {
  private final long txnId;
  private final V value;

  public TxnIdAndValue(long txnId, V value) {
    this.txnId = txnId;
    this.value = value;
  }

  public long getTxnId() {
    return txnId;
  }

  public V getValue() {
    return value;
  }

  @Override
  public String toString() {
    return "{txnId=" + txnId + ", value=" + value + "}";
  }
}
