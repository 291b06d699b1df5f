/* Stand-in for the server platform (not part of ix): search-server settings, read from the System properties
 * conf.searchserver.<key> (so the start or a test can set them). */
package com.torneno.common.persistence.search;

import com.torneno.common.config.AbstractConfiguration;

public class SearchServerConfiguration extends AbstractConfiguration {
  public static final String REPLICATION_INTERVAL_MS = "REPLICATION_INTERVAL_MS";
  private static final long DEFAULT_INTERVAL_MS = 60000L;

  public SearchServerConfiguration() {
    super("conf.searchserver");
  }

  /** How often the background replication runs; 0 or less turns it off. */
  public long getReplicationIntervalMs() {
    return Long.parseLong(getString(REPLICATION_INTERVAL_MS, String.valueOf(DEFAULT_INTERVAL_MS)).trim());
  }

  public long getDefaultFileRefreshMs() {
    return Long.parseLong(getString("DEFAULT_FILE_REFRESH_MS", String.valueOf(DEFAULT_INTERVAL_MS)).trim());
  }
}
