/*
 * Wraps another Sink and forwards the key lookup and every replication lock, unlock, heartbeat and
 * state query to it unchanged, so a subclass gets this delegation without writing it and can
 * override single calls.
 */
package com.torneno.ix.analysis;

import com.appian.dl.replicator.ReplicationInProgressException;
import com.appian.dl.replicator.ReplicationState;
import com.appian.dl.replicator.Sink;
import com.google.common.base.Preconditions;

public abstract class AbstractSink implements Sink {
  /**
   * The delegate receiving every forwarded call; it is never null, because the constructor throws
   * NullPointerException with message "sink" otherwise.
   */
  private final Sink sink;

  protected AbstractSink(Sink sink) {
    this.sink = Preconditions.checkNotNull(sink, "sink");
  }

  @Override
  public String getKey() {
    return sink.getKey();
  }

  @Override
  public ReplicationState lockForReplication(String a_rsKey, String a_holder, long a_maxIntervalMillis) throws ReplicationInProgressException {
    return sink.lockForReplication(a_rsKey, a_holder, a_maxIntervalMillis);
  }

  @Override
  public ReplicationState unlockForReplication(ReplicationState a_replicationState) {
    return sink.unlockForReplication(a_replicationState);
  }

  @Override
  public ReplicationState replicationHeartbeat(ReplicationState a_replicationState) {
    return sink.replicationHeartbeat(a_replicationState);
  }

  @Override
  public ReplicationState getReplicationState(String a_key) {
    return sink.getReplicationState(a_key);
  }
}
