/* Stand-in for the server platform (not part of ix): counts and failures of a bulk write. */
package com.appian.dl.repo;

import com.appian.dl.core.base.ToStringFunction;
import com.google.common.base.Equivalence;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

public class BulkOpResultSummary<K> {
  public enum FailureMix {
    NONE, ALL_NON_RETRYABLE, ALL_RETRYABLE, MIXED
  }

  private final int numSkipped;
  private final int numSuccessful;
  private final ImmutableMap<K, ErrorMetadata> failed;

  protected BulkOpResultSummary(int numSkipped, int numSuccessful, Map<K, ErrorMetadata> failed) {
    this.numSkipped = numSkipped;
    this.numSuccessful = numSuccessful;
    this.failed = ImmutableMap.copyOf(failed);
  }

  public static <K> Map<K, ErrorMetadata> emptyFailed() {
    return ImmutableMap.of();
  }

  /** Equal when the counts of skipped, successful and failed items are equal. */
  public static <T extends BulkOpResultSummary<?>> Equivalence<T> equalCountsCheck() {
    return new Equivalence<T>() {
      @Override
      protected boolean doEquivalent(T a, T b) {
        return a.numSkipped() == b.numSkipped() && a.numSuccessful() == b.numSuccessful()
            && a.failed().size() == b.failed().size();
      }

      @Override
      protected int doHash(T t) {
        return java.util.Objects.hash(t.numSkipped(), t.numSuccessful(), t.failed().size());
      }
    };
  }

  public Map<K, ErrorMetadata> failed() {
    return failed;
  }

  public int numSkipped() {
    return numSkipped;
  }

  public int numSuccessful() {
    return numSuccessful;
  }

  public boolean noFailures() {
    return failed.isEmpty();
  }

  public boolean isAllFailures() {
    return !failed.isEmpty() && numSuccessful == 0 && numSkipped == 0;
  }

  public FailureMix getFailureMix() {
    int retryable = 0;
    for (ErrorMetadata e : failed.values()) {
      retryable += e.isRetryable() ? 1 : 0;
    }
    if (failed.isEmpty()) {
      return FailureMix.NONE;
    }
    return retryable == 0 ? FailureMix.ALL_NON_RETRYABLE
        : retryable == failed.size() ? FailureMix.ALL_RETRYABLE : FailureMix.MIXED;
  }

  public StringBuilder appendToString(StringBuilder sb, int maxFailures) {
    sb.append("numSkipped=").append(numSkipped).append(", numSuccessful=").append(numSuccessful)
        .append(", numFailed=").append(failed.size()).append(", failed=");
    return ToStringFunction.append(sb, failed.entrySet(), maxFailures);
  }

  @Override
  public String toString() {
    return appendToString(new StringBuilder(getClass().getSimpleName()).append('{'), 10).append('}').toString();
  }
}
