/* Stand-in for the server platform (not part of ix): what one replication of a source into a sink did. */
package com.appian.dl.replicator.stats;

import com.google.common.base.Optional;

public final class ReplicationStats {
  public enum Action {
    BULK_LOAD, INCREMENTAL_UPDATE
  }

  private final String sourceKey;
  private final String sinkKey;
  private final Optional<Action> actionTaken;
  private final int numUpserts;
  private final int numDeletes;
  private final long timeMs;

  public ReplicationStats(String sourceKey, String sinkKey, Optional<Action> actionTaken, int numUpserts,
      int numDeletes, long timeMs) {
    this.sourceKey = sourceKey;
    this.sinkKey = sinkKey;
    this.actionTaken = actionTaken;
    this.numUpserts = numUpserts;
    this.numDeletes = numDeletes;
    this.timeMs = timeMs;
  }

  /** Absent when there was nothing to do or another server held the lock. */
  public Optional<Action> getActionTaken() {
    return actionTaken;
  }

  @Override
  public String toString() {
    return "{source=" + sourceKey + ", sink=" + sinkKey + ", action=" + actionTaken.orNull() + ", upserts=" + numUpserts
        + ", deletes=" + numDeletes + ", ms=" + timeMs + "}";
  }
}
