/* Stand-in for the server platform (not part of ix): the result and timings of a persister's upsert. */
package com.appian.dl.replicator;

import com.appian.dl.replicator.stats.PersisterUpsertStats;

public final class UpsertResponse<T, I> {
  private final PersisterUpsertStats stats;
  private final UpsertResult<T, I> result;

  private UpsertResponse(PersisterUpsertStats stats, UpsertResult<T, I> result) {
    this.stats = stats;
    this.result = result;
  }

  public static <T, I> UpsertResponse<T, I> response(PersisterUpsertStats stats, UpsertResult<T, I> result) {
    return new UpsertResponse<>(stats, result);
  }

  public PersisterUpsertStats getStats() {
    return stats;
  }

  public UpsertResult<T, I> getResult() {
    return result;
  }
}
