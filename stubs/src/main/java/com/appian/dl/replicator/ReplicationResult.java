/* Stand-in for the server platform (not part of ix): what one replication run did, per source and sink. */
package com.appian.dl.replicator;

import com.appian.dl.replicator.stats.ReplicationStats;

import java.util.Map;

public final class ReplicationResult {
  private final String serverId;
  private final String id;
  private final Map<String, ReplicationStats> stats;

  public ReplicationResult(String serverId, String id, Map<String, ReplicationStats> stats) {
    this.serverId = serverId;
    this.id = id;
    this.stats = stats;
  }

  public String getServerId() {
    return serverId;
  }

  public String getId() {
    return id;
  }

  /** Keyed "source->sink". */
  public Map<String, ReplicationStats> getStats() {
    return stats;
  }

  @Override
  public String toString() {
    return "{serverId=" + serverId + ", id=" + id + ", stats=" + stats + "}";
  }
}
