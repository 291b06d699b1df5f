/* Stand-in for the server platform (not part of ix): timings and count of a persister's upsert. */
package com.appian.dl.replicator.stats;

import com.appian.dl.core.base.Stopwatch;
import com.appian.dl.core.base.StopwatchImpl;

public final class PersisterUpsertStats {
  private final int numUpserts;
  private final long prepareTimeMs;
  private final long persistTimeMs;

  private PersisterUpsertStats(int numUpserts, long prepareTimeMs, long persistTimeMs) {
    this.numUpserts = numUpserts;
    this.prepareTimeMs = prepareTimeMs;
    this.persistTimeMs = persistTimeMs;
  }

  public static Builder builder() {
    return new Builder();
  }

  public int getNumUpserts() {
    return numUpserts;
  }

  public long getPrepareTimeMs() {
    return prepareTimeMs;
  }

  public long getPersistTimeMs() {
    return persistTimeMs;
  }

  public static final class Builder {
    private final Stopwatch prepareTimeSw = StopwatchImpl.createUnstarted();
    private final Stopwatch persistTimeSw = StopwatchImpl.createUnstarted();
    private int numUpserts;

    public Stopwatch prepareTimeSw() {
      return prepareTimeSw;
    }

    public Stopwatch persistTimeSw() {
      return persistTimeSw;
    }

    public Builder incrementNumUpserts(int n) {
      numUpserts += n;
      return this;
    }

    public PersisterUpsertStats build() {
      return new PersisterUpsertStats(numUpserts, prepareTimeSw.elapsedMs(), persistTimeSw.elapsedMs());
    }
  }
}
