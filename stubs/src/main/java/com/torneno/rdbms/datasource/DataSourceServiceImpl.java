/* Stand-in for the server platform (not part of ix): data sources in a table of the in-memory primary data source. */
package com.torneno.rdbms.datasource;

import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.rdbms.hb.EntityStore;

import java.util.Map;

public class DataSourceServiceImpl implements DataSourceService {
  private final EntityStore<DataSourceInfo> store = new EntityStore<>("data source", null, null);

  @Override
  public DataSourceInfo get(Long id) throws ObjectNotFoundException {
    return store.get(id);
  }

  @Override
  public Long create(DataSourceInfo dataSourceInfo) {
    return store.create(dataSourceInfo);
  }

  @Override
  public void update(DataSourceInfo dataSourceInfo) throws ObjectNotFoundException {
    store.update(dataSourceInfo);
  }

  @Override
  public Map<Long, String> getUuidsFromIds(Long[] ids) {
    return store.getUuidsFromIds(ids);
  }

  @Override
  public Map<String, Long> getIdsFromUuids(String[] uuids) {
    return store.getIdsFromUuids(uuids);
  }
}
