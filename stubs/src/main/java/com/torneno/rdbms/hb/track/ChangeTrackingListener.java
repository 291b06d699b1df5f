/* Stand-in for the server platform (not part of ix): the change tracking of the primary data source. Each commit of tracked
 * entity changes becomes one row of the txn metadata log (id in sequence, timestamp, entity mods) and is handed to the
 * tracked-changes listeners on the committing thread. The log keeps the latest MAX_STORED_TXNS rows. */
package com.torneno.rdbms.hb.track;

import com.appian.dl.txn.TxnIdOutOfTrackedRangeException;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ChangeTrackingListener {
  static final int MAX_STORED_TXNS = 100_000;

  private final Collection<RdbmsTrackedChangesListener> trackedChangesListeners = new CopyOnWriteArrayList<>();
  private final LinkedList<RdbmsTxnMetadata> txns = new LinkedList<>();
  private long lastTxnId;

  public Collection<RdbmsTrackedChangesListener> getTrackedChangesListeners() {
    return trackedChangesListeners;
  }

  /** Commits one transaction with the given changes and tells the listeners. */
  public void commit(EntityMod... mods) {
    RdbmsTxnMetadata txn = append(Arrays.asList(mods));
    for (RdbmsTrackedChangesListener listener : trackedChangesListeners) {
      listener.onTrackedChange(txn);
    }
  }

  synchronized RdbmsTxnMetadata append(List<EntityMod> mods) {
    RdbmsTxnMetadata txn = new RdbmsTxnMetadata(++lastTxnId, new Timestamp(System.currentTimeMillis()), mods);
    txns.add(txn);
    if (txns.size() > MAX_STORED_TXNS) {
      txns.removeFirst();
    }
    return txn;
  }

  synchronized long getMaxTxnId() {
    return lastTxnId;
  }

  /** Up to max txns after the given txn id, oldest first. */
  synchronized List<RdbmsTxnMetadata> getTxns(long sinceTxnId, int max) throws TxnIdOutOfTrackedRangeException {
    if (!txns.isEmpty() && sinceTxnId < txns.getFirst().getId() - 1) {
      throw new TxnIdOutOfTrackedRangeException("Txn " + sinceTxnId + " is older than the oldest tracked txn " + txns.getFirst().getId());
    }
    List<RdbmsTxnMetadata> result = new ArrayList<>();
    for (RdbmsTxnMetadata txn : txns) {
      if (result.size() >= max) {
        break;
      }
      if (txn.getId() > sinceTxnId) {
        result.add(txn);
      }
    }
    return result;
  }
}
