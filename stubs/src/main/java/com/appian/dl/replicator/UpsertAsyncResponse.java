/* Stand-in for the server platform (not part of ix): the pending result and timings of a persister's async upsert. */
package com.appian.dl.replicator;

import com.appian.dl.replicator.stats.PersisterUpsertStats;
import com.google.common.util.concurrent.ListenableFuture;

public final class UpsertAsyncResponse<T, I> {
  private final PersisterUpsertStats stats;
  private final ListenableFuture<UpsertResult<T, I>> result;

  private UpsertAsyncResponse(PersisterUpsertStats stats, ListenableFuture<UpsertResult<T, I>> result) {
    this.stats = stats;
    this.result = result;
  }

  public static <T, I> UpsertAsyncResponse<T, I> response(PersisterUpsertStats stats,
      ListenableFuture<UpsertResult<T, I>> result) {
    return new UpsertAsyncResponse<>(stats, result);
  }
}
