/* Stand-in for the server platform (not part of ix): a sink over a search-server index. Elasticsearch is not
 * rebuilt: the replication state of each source (lock holder, heartbeat, last replicated transaction, up-to-date
 * time) is kept in memory; the subclass gives the persisters that write the index. */
package com.appian.dl.repo.es;

import com.appian.dl.replicator.ReplicationInProgressException;
import com.appian.dl.replicator.ReplicationState;
import com.appian.dl.replicator.Sink;
import com.appian.dl.repo.cdt.CdtRepo;
import com.appian.es.client.ClientProvider;
import com.google.common.base.Optional;
import com.torneno.suiteapi.type.Datatype;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public abstract class SinkEsImpl implements Sink {
  private final String key;
  private final Map<String, ReplicationState> states = new HashMap<>();

  public SinkEsImpl(String indexKey, ClientProvider clientProvider, CdtRepo repo, Set<Datatype> persistedTypes) {
    this.key = indexKey;
  }

  @Override
  public String getKey() {
    return key;
  }

  @Override
  public synchronized ReplicationState lockForReplication(String sourceKey, String holder, long maxIntervalMillis)
      throws ReplicationInProgressException {
    ReplicationState s = states.computeIfAbsent(sourceKey, ReplicationState::new);
    long now = System.currentTimeMillis();
    if (s.getHolder() != null && !s.getHolder().equals(holder) && now - s.getHeartbeatMs() < maxIntervalMillis) {
      throw new ReplicationInProgressException("Source " + sourceKey + " is being replicated into " + key + " by "
          + s.getHolder());
    }
    s.setHolder(holder);
    s.setHeartbeatMs(now);
    return s.copy();
  }

  @Override
  public synchronized ReplicationState unlockForReplication(ReplicationState state) {
    ReplicationState s = state.copy();
    s.setHolder(null);
    states.put(s.getSourceKey(), s);
    return s.copy();
  }

  @Override
  public synchronized ReplicationState replicationHeartbeat(ReplicationState state) {
    state.setHeartbeatMs(System.currentTimeMillis());
    ReplicationState s = states.get(state.getSourceKey());
    if (s != null && state.getHolder() != null && state.getHolder().equals(s.getHolder())) {
      s.setHeartbeatMs(state.getHeartbeatMs());
    }
    return state;
  }

  @Override
  public synchronized ReplicationState getReplicationState(String sourceKey) {
    ReplicationState s = states.get(sourceKey);
    return s == null ? null : s.copy();
  }

  /** Per source, when it was last fully replicated; absent if never. */
  protected synchronized Map<String, Optional<Timestamp>> getUpToDateAsOf(Set<String> sourceKeys) {
    Map<String, Optional<Timestamp>> result = new LinkedHashMap<>();
    for (String sourceKey : sourceKeys) {
      ReplicationState s = states.get(sourceKey);
      result.put(sourceKey, Optional.fromNullable(s == null ? null : s.getUpToDateAsOf()));
    }
    return result;
  }
}
