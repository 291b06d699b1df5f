/* Stand-in for the server platform (not part of ix): an append-only log of transactions. */
package com.appian.dl.txn;

import java.util.List;

public interface TxnTracker {
  /** 0 when nothing was logged yet. */
  long getMaxTxnId();

  int getMaxStoredTxns();

  /** The next numTxns transactions after afterTxnId, oldest first. */
  List<TxnMetadata<Object, Object>> getTxns(long afterTxnId, int numTxns) throws TxnIdOutOfTrackedRangeException;

  boolean supportsAppend();

  void appendTxns(List<TxnMetadata<Object, Object>> txns);
}
