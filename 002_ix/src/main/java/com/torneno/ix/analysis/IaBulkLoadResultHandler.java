/*
 * Decides what happens after a bulk load's upserts. Success returns; total failure, or retryable
 * failures on a source that cannot append, throw IllegalStateException so the whole bulk load is
 * retried. Purely non-retryable failures are logged and ignored. Otherwise the failed items become
 * transactions appended to the source, capped at a tenth of the source's stored-transaction
 * capacity.
 */
package com.torneno.ix.analysis;

import com.appian.dl.replicator.Sink;
import com.appian.dl.replicator.Source;
import com.appian.dl.replicator.UpsertResult;
import com.appian.dl.repo.BulkOpResultSummary;
import com.appian.dl.txn.TxnMetadata;
import com.torneno.common.persistence.changes.TxnBuilder;
import com.google.common.base.Function;

import java.util.List;

import org.apache.log4j.Logger;

public class IaBulkLoadResultHandler extends IaBaseResultHandler {
  private static final Logger LOG = Logger.getLogger(IaBulkLoadResultHandler.class);

  /**
   * Per-item results are not acted on; every decision is made on the overall result.
   */
  @Override
  public void handleIndividualResult(String replicationId, Source src, Sink sink,
      UpsertResult<Object, Object> result) {
  }

  @Override
  public void handleOverallResult(String replicationId, Source src, Sink sink,
      UpsertResult<Object, Object> ur) {
    if (ur.noFailures()) {
      return;
    }

    if (ur.isAllFailures()) {
      // no upsert succeeded; throw so that the entire bulk load is retried
      throw new IllegalStateException(
        buildFailureMsg(replicationId, src, sink, ur, "Bulk load will be retried (every item failed)."));
    }

    // Reached only when some upserts succeeded and some failed.
    BulkOpResultSummary.FailureMix mix = ur.getFailureMix();
    if (mix == BulkOpResultSummary.FailureMix.ALL_NON_RETRYABLE) {
      // retrying won't help; log and return
      LOG.error(buildFailureMsg(replicationId, src, sink, ur, "Failures ignored."));
      return;
    }

    // Reaching here means at least one failure is retryable.
    if (!src.supportsAppend()) {
      // failed upserts can't be retried as appended txns because the source doesn't support appending
      throw new IllegalStateException(buildFailureMsg(replicationId, src, sink, ur, "Bulk load will be retried."));
    }

    // otherwise, build txns from failed items
    List<TxnMetadata<Object, Object>> txns = buildTxnsToRetry(replicationId, src, sink, ur);

    // Warn level when every failure is retryable; error level when non-retryable failures are
    // mixed in, since those are not retried.
    if (mix == BulkOpResultSummary.FailureMix.ALL_RETRYABLE) {
      LOG.warn(buildFailureMsg(replicationId, src, sink, ur, "All will be retried."));
    } else {
      LOG.error(buildFailureMsg(replicationId, src, sink, ur, "Retryable failures will be retried."));
    }

    // Transactions are appended only after the size check in buildTxnsToRetry has passed.
    src.appendTxns(txns);
  }

  private List<TxnMetadata<Object, Object>> buildTxnsToRetry(String replicationId, Source src, Sink sink,
      UpsertResult<Object, Object> ur) {
    TxnBuilder txnBuilder = new TxnBuilder();
    txnBuilder.upsertRetryable(ur.failed(), (Function) new TxnBuilder.MaxNumRefsPerTxnFunction(src));
    List<TxnMetadata<Object, Object>> txns = txnBuilder.build();

    ensureMaxTxnsNotExceeded(replicationId, src, sink, ur, txns);

    return txns;
  }

  private void ensureMaxTxnsNotExceeded(String replicationId, Source src, Sink sink,
      UpsertResult<Object, Object> ur, List<TxnMetadata<Object, Object>> txns) {
    // The cap is 10% of the source's stored-transaction capacity, truncated to an int. A capacity
    // of 1000 allows 100 transactions, so 101 throws; a capacity of 15 allows 1.
    int maxTxns = (int) (0.1 * src.getMaxStoredTxns());
    if (txns.size() > maxTxns) {
      throw new IllegalStateException(
        buildFailureMsg(replicationId, src, sink, ur, "Too many errors to retry using incremental update (would need to append " + txns.size() + " transactions). Bulk load will be retried."));
    }
  }

}
