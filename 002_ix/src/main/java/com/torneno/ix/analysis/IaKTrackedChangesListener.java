/*
 * Receives tracked-change notifications carrying a batch of transaction metadata and the
 * operation's return value. When replication is toggled on and not disabled for the current
 * thread, it converts each entry to TxnMetadata and passes it, with one shared caching value
 * provider, to the inherited onTrackedChange.
 */
package com.torneno.ix.analysis;

import com.appian.dl.txn.TxnMetadata;
import com.torneno.common.persistence.changes.ChangeLogServiceToTxnTrackerAdapter;
import com.torneno.kougar.mapper.returns.KTrackedChangesListener;
import com.torneno.kougar.mapper.returns.KTxnMetadata;

import java.util.Arrays;

import org.apache.log4j.Logger;

public class IaKTrackedChangesListener extends IaTrackedChangesListener implements KTrackedChangesListener {
  private static final Logger LOG = Logger.getLogger(IaKTrackedChangesListener.class);

  public IaKTrackedChangesListener(final IaReplicator replicator) {
    super(replicator);
  }

  @Override
  public void onTrackedChange(final KTxnMetadata[] kTxnMds, final Object returnValue) {
    // The global toggle is checked first, then the per-thread IS_DISABLED flag; either one drops
    // the whole batch. The isDebugEnabled guard avoids building the Arrays.toString text when
    // debug is off.
    if (toggledOff()) {
      if (LOG.isDebugEnabled()) {
        logToDebugOrTrace(LOG, "Synchronous replication is toggled off; ignoring txn: " + Arrays.toString(kTxnMds));
      }
      return;
    }
    if (IS_DISABLED.get()) {
      if (LOG.isDebugEnabled()) {
        logToDebugOrTrace(LOG, "Synchronous replication is disabled for this thread " + getThreadInfo() + "; ignoring txn: " + Arrays.toString(kTxnMds));
      }
      return;
    }
    if (LOG.isDebugEnabled()) {
      logToDebugOrTrace(LOG, "Received notification of tracked changes [kTxnMds=" + Arrays.toString(kTxnMds) + ", returnValue=" + returnValue + "]");
    }
    // The return value seeds the cache, so a ref to it resolves without a load, and because one
    // provider serves the whole batch, an object loaded for one transaction is reused by the later
    // ones.
    final TypedRefValueProvider valueProvider = new CachingTypedRefValueProvider(sources, returnValue);
    for (KTxnMetadata kTxnMd : kTxnMds) {
      final TxnMetadata<Object, Object> txnMd = ChangeLogServiceToTxnTrackerAdapter.asTxnMetadata.apply(kTxnMd);
      // Entries are handed on in array order, one call per transaction.
      onTrackedChange(txnMd, valueProvider);
    }
  }

}
