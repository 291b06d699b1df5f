/* Stand-in for the server platform (not part of ix): outcome of upserting loaded objects into a sink. */
package com.appian.dl.replicator;

import com.appian.dl.repo.BulkOpResultSummary;
import com.appian.dl.repo.ErrorMetadata;

import java.util.LinkedHashMap;
import java.util.Map;

public final class UpsertResult<T, I> extends BulkOpResultSummary<TxnIdAndTypedRef<T, I>> {
  private UpsertResult(int numSkipped, int numSuccessful, Map<TxnIdAndTypedRef<T, I>, ErrorMetadata> failed) {
    super(numSkipped, numSuccessful, failed);
  }

  public static <T, I> UpsertResult<T, I> result(int numSkipped, int numSuccessful,
      Map<TxnIdAndTypedRef<T, I>, ErrorMetadata> failed) {
    return new UpsertResult<>(numSkipped, numSuccessful, failed);
  }

  /** The sum of both results. */
  public UpsertResult<T, I> plus(UpsertResult<T, I> other) {
    Map<TxnIdAndTypedRef<T, I>, ErrorMetadata> failed = new LinkedHashMap<>(failed());
    failed.putAll(other.failed());
    return result(numSkipped() + other.numSkipped(), numSuccessful() + other.numSuccessful(), failed);
  }
}
