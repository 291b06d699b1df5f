/* Stand-in for the server platform (not part of ix): an in-memory append-only transaction log keeping the last
 * maxStoredTxns transactions, ids rising by one. */
package com.appian.dl.txn;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

public class TxnTrackerImpl implements TxnTracker {
  private final int maxStoredTxns;
  private final Deque<TxnMetadata<Object, Object>> txns = new ArrayDeque<>();
  private long maxTxnId;
  private long lastDroppedTxnId;

  public TxnTrackerImpl(int maxStoredTxns) {
    this.maxStoredTxns = maxStoredTxns;
  }

  @Override
  public synchronized long getMaxTxnId() {
    return maxTxnId;
  }

  @Override
  public int getMaxStoredTxns() {
    return maxStoredTxns;
  }

  @Override
  public synchronized List<TxnMetadata<Object, Object>> getTxns(long afterTxnId, int numTxns)
      throws TxnIdOutOfTrackedRangeException {
    if (afterTxnId < lastDroppedTxnId) {
      throw new TxnIdOutOfTrackedRangeException("Transactions up to " + lastDroppedTxnId + " are no longer kept; asked for"
          + " those after " + afterTxnId);
    }
    List<TxnMetadata<Object, Object>> result = new ArrayList<>();
    for (TxnMetadata<Object, Object> t : txns) {
      if (result.size() == numTxns) {
        break;
      }
      if (t.getId() > afterTxnId) {
        result.add(t);
      }
    }
    return result;
  }

  @Override
  public boolean supportsAppend() {
    return true;
  }

  /** Logs the transactions under the next ids. */
  @Override
  public synchronized void appendTxns(List<TxnMetadata<Object, Object>> toAppend) {
    for (TxnMetadata<Object, Object> t : toAppend) {
      append(t.withId(maxTxnId + 1));
    }
  }

  /** Logs a transaction under its own id, or under the next id if that one is not above the last. */
  protected synchronized void append(TxnMetadata<Object, Object> t) {
    TxnMetadata<Object, Object> logged = t.getId() > maxTxnId ? t : t.withId(maxTxnId + 1);
    txns.addLast(logged);
    maxTxnId = logged.getId();
    while (txns.size() > maxStoredTxns) {
      lastDroppedTxnId = txns.removeFirst().getId();
    }
  }
}
