/* Stand-in for the server platform (not part of ix): a derived store: its persisters and, per source, the
 * replication state. */
package com.appian.dl.replicator;

import java.sql.Timestamp;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public interface Sink {
  String getKey();

  List<Persister<Object, Object, Object>> getPersisters();

  /**
   * Locks the state of a source for the holder; a lock whose heartbeat is older than maxIntervalMillis is broken.
   */
  ReplicationState lockForReplication(String sourceKey, String holder, long maxIntervalMillis)
      throws ReplicationInProgressException;

  /** Saves the state and releases the lock. */
  ReplicationState unlockForReplication(ReplicationState state);

  ReplicationState replicationHeartbeat(ReplicationState state);

  ReplicationState getReplicationState(String sourceKey);

  Timestamp requireUpToDate(Set<String> sourceKeys, long maxDataAge, TimeUnit maxDataAgeUnit);

  void deleteAll();
}
