/*
 * Receives one database transaction's tracked changes and, when replication is toggled on and not
 * disabled for the current thread, converts the metadata through the injected
 * RdbmsTxnMetadataService and passes it to the inherited onTrackedChange. Unlike the batch
 * listener, it has no return value to seed the cache with, so every referenced object is loaded
 * from the sources.
 */
package com.torneno.ix.analysis;

import com.appian.dl.txn.TxnMetadata;
import com.torneno.rdbms.hb.track.RdbmsTrackedChangesListener;
import com.torneno.rdbms.hb.track.RdbmsTxnMetadata;
import com.torneno.rdbms.hb.track.RdbmsTxnMetadataService;
import com.google.common.base.Preconditions;

import org.apache.log4j.Logger;

public class IaRdbmsTrackedChangesListener extends IaTrackedChangesListener implements RdbmsTrackedChangesListener {
  private static final Logger LOG = Logger.getLogger(IaRdbmsTrackedChangesListener.class);

  /**
   * Required for the conversion to TxnMetadata; the constructor rejects null.
   */
  private final RdbmsTxnMetadataService rdbmsTxnMetadataService;

  public IaRdbmsTrackedChangesListener(final IaReplicator replicator, final RdbmsTxnMetadataService rdbmsTxnMetadataService) {
    super(replicator);
    this.rdbmsTxnMetadataService = Preconditions.checkNotNull(rdbmsTxnMetadataService);
  }

  @Override
  public void onTrackedChange(final RdbmsTxnMetadata rdbmsTxnMd) {
    // Same two gates in the same order: the global toggle, then the per-thread IS_DISABLED flag;
    // the debug guard skips building toStringWithAllFields when debug is off.
    if (toggledOff()) {
      if (LOG.isDebugEnabled()) {
        logToDebugOrTrace(LOG, "Synchronous replication is toggled off; ignoring txn: " + rdbmsTxnMd.toStringWithAllFields());
      }
      return;
    }
    if (IS_DISABLED.get()) {
      if (LOG.isDebugEnabled()) {
        logToDebugOrTrace(LOG, "Synchronous replication is disabled for this thread " + getThreadInfo() + "; ignoring txn: " + rdbmsTxnMd.toStringWithAllFields());
      }
      return;
    }
    if (LOG.isDebugEnabled()) {
      logToDebugOrTrace(LOG, "Received notification of tracked changes: " + rdbmsTxnMd.toStringWithAllFields());
    }
    final TxnMetadata<Object, Object> txnMd = rdbmsTxnMetadataService.asTxnMetadata().apply(rdbmsTxnMd);
    // A fresh provider per notification, so nothing cached for one transaction carries over to the
    // next.
    final CachingTypedRefValueProvider valueProvider = new CachingTypedRefValueProvider(sources);
    onTrackedChange(txnMd, valueProvider);
  }
}
