/* Stand-in for the server platform (not part of ix): reacts to the outcome of upserts during replication. */
package com.appian.dl.replicator;

public interface UpsertResultHandler<T, I> {
  void handleIndividualResult(String replicationId, Source src, Sink sink, UpsertResult<T, I> result);

  void handleOverallResult(String replicationId, Source src, Sink sink, UpsertResult<T, I> result);
}
