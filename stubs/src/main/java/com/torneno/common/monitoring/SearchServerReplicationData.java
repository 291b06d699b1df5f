/* Stand-in for the server platform (not part of ix): one line of the search-server replication log (server, replication
 * and its statistics). */
package com.torneno.common.monitoring;

import com.appian.dl.replicator.stats.ReplicationStats;

public final class SearchServerReplicationData {
  private final String serverId;
  private final String replicationId;
  private final ReplicationStats stats;

  private SearchServerReplicationData(String serverId, String replicationId, ReplicationStats stats) {
    this.serverId = serverId;
    this.replicationId = replicationId;
    this.stats = stats;
  }

  public static Builder builder(String serverId, String replicationId) {
    return new Builder(serverId, replicationId);
  }

  @Override
  public String toString() {
    return "server=" + serverId + ", replication=" + replicationId + ", stats=" + stats;
  }

  public static final class Builder {
    private final String serverId;
    private final String replicationId;
    private ReplicationStats stats;

    private Builder(String serverId, String replicationId) {
      this.serverId = serverId;
      this.replicationId = replicationId;
    }

    public Builder stats(ReplicationStats stats) {
      this.stats = stats;
      return this;
    }

    public SearchServerReplicationData build() {
      return new SearchServerReplicationData(serverId, replicationId, stats);
    }
  }
}
