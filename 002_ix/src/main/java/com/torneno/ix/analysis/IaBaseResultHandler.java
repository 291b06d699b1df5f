/*
 * Shared base for upsert result handlers that builds failure messages. A message is a sentence
 * chosen by the failure mix, then optional details, then the replication id, the source and sink
 * keys and the result's own summary in brackets.
 */
package com.torneno.ix.analysis;

import com.appian.dl.replicator.Sink;
import com.appian.dl.replicator.Source;
import com.appian.dl.replicator.UpsertResult;
import com.appian.dl.replicator.UpsertResultHandler;
import com.appian.dl.repo.BulkOpResultSummary;
import com.google.common.base.Strings;

public abstract class IaBaseResultHandler implements UpsertResultHandler<Object, Object> {

  protected String buildFailureMsg(String replicationId, Source src, Sink sink,
      UpsertResult<Object, Object> ur, String details) {
    // Example output: "Failures occurred (all retryable). All will be retried. [replicationId=r1,
    // source=s, sink=k, " followed by what ur.appendToString writes with the argument 10, then a
    // closing bracket.
    StringBuilder sb = getBaseFailureMsg(ur.getFailureMix(), details)
        .append(" [")
        .append("replicationId=").append(replicationId)
        .append(", source=").append(src.getKey())
        .append(", sink=").append(sink.getKey())
        .append(", ");

    ur.appendToString(sb, 10);
    sb.append("]");
    return sb.toString();
  }

  private StringBuilder getBaseFailureMsg(BulkOpResultSummary.FailureMix mix, String details) {
    StringBuilder sb = new StringBuilder(getBaseFailureMsg(mix));
    // Null or empty details add nothing, so no stray ". " appears.
    if (!Strings.isNullOrEmpty(details)) {
      sb.append(". ").append(details);
    }
    return sb;
  }

  private String getBaseFailureMsg(BulkOpResultSummary.FailureMix mix) {
    switch(mix) {
      // NONE means there is nothing to report, so asking for a failure message in that state
      // throws IllegalArgumentException; callers must check for failures first.
      case NONE:
        throw new IllegalArgumentException("Unexpected failure mix: " + mix);
      case ALL_NON_RETRYABLE:
        return "Failures occurred (all non-retryable)";
      case ALL_RETRYABLE:
        return "Failures occurred (all retryable)";
      case MIXED:
        return "Failures occurred (mix of retryable and non-retryable)";
      default:
        throw new IllegalArgumentException("Unexpected failure mix: " + mix);
    }
  }
}
