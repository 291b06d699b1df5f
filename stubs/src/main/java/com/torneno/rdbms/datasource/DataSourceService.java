/* Stand-in for the server platform (not part of ix): the data source service. */
package com.torneno.rdbms.datasource;

import com.torneno.exceptions.ObjectNotFoundException;

import java.util.Map;

public interface DataSourceService {
  DataSourceInfo get(Long id) throws ObjectNotFoundException;

  Long create(DataSourceInfo dataSourceInfo);

  void update(DataSourceInfo dataSourceInfo) throws ObjectNotFoundException;

  Map<Long, String> getUuidsFromIds(Long[] ids);

  Map<String, Long> getIdsFromUuids(String[] uuids);
}
