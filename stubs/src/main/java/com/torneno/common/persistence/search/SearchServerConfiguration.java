/* Stand-in for the server platform (not part of ix): search-server settings; defaults settable from the start or a
 * test. */
package com.torneno.common.persistence.search;

public class SearchServerConfiguration {
  private long replicationIntervalMs = 60000L;
  private long defaultFileRefreshMs = 60000L;

  /** How often the background replication runs; 0 or less turns it off. */
  public long getReplicationIntervalMs() {
    return replicationIntervalMs;
  }

  public void setReplicationIntervalMs(long replicationIntervalMs) {
    this.replicationIntervalMs = replicationIntervalMs;
  }

  public long getDefaultFileRefreshMs() {
    return defaultFileRefreshMs;
  }

  public void setDefaultFileRefreshMs(long defaultFileRefreshMs) {
    this.defaultFileRefreshMs = defaultFileRefreshMs;
  }
}
