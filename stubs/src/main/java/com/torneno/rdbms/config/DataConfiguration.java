/* Stand-in for the server platform (not part of ix): the RDBMS configuration. The primary data source is the in-memory one of
 * this stand-in; it counts as configured unless the start or a test says otherwise. */
package com.torneno.rdbms.config;

import com.torneno.rdbms.hb.DataSourceManagerHbImpl;

public class DataConfiguration {
  private final DataSourceManagerHbImpl primaryDataSourceManager = new DataSourceManagerHbImpl();
  private volatile boolean primaryDataSourceConfigured = true;

  public boolean isPrimaryDataSourceConfigured() {
    return primaryDataSourceConfigured;
  }

  public void setPrimaryDataSourceConfigured(boolean primaryDataSourceConfigured) {
    this.primaryDataSourceConfigured = primaryDataSourceConfigured;
  }

  public DataSourceManagerHbImpl getPrimaryDataSourceManager() {
    if (!primaryDataSourceConfigured) {
      throw new PrimaryDataSourceNotConfiguredException();
    }
    return primaryDataSourceManager;
  }
}
