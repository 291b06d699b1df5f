/* Stand-in for the server platform (not part of ix): the RDBMS configuration. The primary data source is the in-memory one of
 * this stand-in, and it is always configured. */
package com.torneno.rdbms.config;

import com.torneno.rdbms.hb.DataSourceManagerHbImpl;

public class DataConfiguration {
  private final DataSourceManagerHbImpl primaryDataSourceManager = new DataSourceManagerHbImpl();

  public boolean isPrimaryDataSourceConfigured() {
    return true;
  }

  public DataSourceManagerHbImpl getPrimaryDataSourceManager() {
    return primaryDataSourceManager;
  }
}
