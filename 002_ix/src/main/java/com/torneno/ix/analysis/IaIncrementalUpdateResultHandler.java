package com.torneno.ix.analysis;

import com.appian.dl.replicator.Sink;
import com.appian.dl.replicator.Source;
import com.appian.dl.replicator.UpsertResult;
import com.appian.dl.repo.BulkOpResultSummary;

import org.apache.log4j.Logger;

/**
 * Handler for the incremental update thread. It:
 * 
 * <ul>
 * <li>throws if any failure may be retryable, so the transaction is retried</li>
 * <li>logs failures as errors and ignores them if all of them are non-retryable</li>
 * <li>handles single IA objects and not overall results</li>
 * </ul>
 */
public class IaIncrementalUpdateResultHandler extends IaBaseResultHandler {

  private static final Logger LOG = Logger.getLogger(IaIncrementalUpdateResultHandler.class);

  @SuppressWarnings("rawtypes")
  public void handleIndividualResult(String replicationId, Source src, Sink sink, UpsertResult<Object, Object> ur) {
    if (ur.noFailures())
      return;

    if (ur.getFailureMix() == BulkOpResultSummary.FailureMix.ALL_NON_RETRYABLE) {
      LOG.error(buildFailureMsg(replicationId, src, sink, ur, "Failures ignored."));
    } else {
      throw new IllegalStateException(buildFailureMsg(replicationId, src, sink, ur, "Transaction will be retried."));
    }
  }

  public void handleOverallResult(String replicationId, Source src, Sink sink, UpsertResult<Object, Object> ur) {
    // Overall results are not handled
  }

}
