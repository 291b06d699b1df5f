/* Stand-in for the server platform (not part of ix): lets a piece of work see data sources that are not saved yet. */
package com.torneno.rdbms.datasource;

import java.util.List;
import java.util.concurrent.Callable;

public interface ThreadLocalPendingDataSourceProvider {
  <T> T callWithOverrides(List<DataSourceInfo> pendingDataSources, Callable<T> work) throws Exception;
}
