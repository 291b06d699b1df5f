/* Stand-in for the server platform (not part of ix): how far a source has been replicated into a sink, and who
 * holds the lock. */
package com.appian.dl.replicator;

import java.sql.Timestamp;

public class ReplicationState implements Cloneable {
  private final String sourceKey;
  private String holder;
  private long heartbeatMs;
  private Long lastTxnId;
  private Timestamp upToDateAsOf;

  public ReplicationState(String sourceKey) {
    this.sourceKey = sourceKey;
  }

  public String getSourceKey() {
    return sourceKey;
  }

  /** Null when unlocked. */
  public String getHolder() {
    return holder;
  }

  public void setHolder(String holder) {
    this.holder = holder;
  }

  public long getHeartbeatMs() {
    return heartbeatMs;
  }

  public void setHeartbeatMs(long heartbeatMs) {
    this.heartbeatMs = heartbeatMs;
  }

  /** Null until a bulk load finished. */
  public Long getLastTxnId() {
    return lastTxnId;
  }

  public void setLastTxnId(Long lastTxnId) {
    this.lastTxnId = lastTxnId;
  }

  public Timestamp getUpToDateAsOf() {
    return upToDateAsOf;
  }

  public void setUpToDateAsOf(Timestamp upToDateAsOf) {
    this.upToDateAsOf = upToDateAsOf;
  }

  public ReplicationState copy() {
    try {
      return (ReplicationState) clone();
    } catch (CloneNotSupportedException e) {
      throw new AssertionError(e);
    }
  }

  @Override
  public String toString() {
    return "{source=" + sourceKey + ", holder=" + holder + ", lastTxnId=" + lastTxnId + ", upToDateAsOf=" + upToDateAsOf
        + "}";
  }
}
