/* Stand-in for the server platform (not part of ix): holds the pending data sources for the current thread while the work runs
 * (the stand-in's data store schema checks connect to no database, so nothing else reads them). */
package com.torneno.rdbms.datasource;

import java.util.List;
import java.util.concurrent.Callable;

public class ThreadLocalPendingDataSourceProviderImpl implements ThreadLocalPendingDataSourceProvider {
  private final ThreadLocal<List<DataSourceInfo>> pending = new ThreadLocal<>();

  @Override
  public <T> T callWithOverrides(List<DataSourceInfo> pendingDataSources, Callable<T> work) throws Exception {
    List<DataSourceInfo> outer = pending.get();
    pending.set(pendingDataSources);
    try {
      return work.call();
    } finally {
      pending.set(outer);
    }
  }
}
