/*
 * Maps data-source local ids to uuids and back for the "dataSource" entry of a per-type map, using
 * one bulk call on DataSourceService per direction. Result arrays keep the order and length of the
 * input arrays. Entries of other types are ignored, and the returned map holds only the
 * "dataSource" entry.
 */
package com.torneno.ix.binding;

import com.torneno.rdbms.datasource.DataSourceService;
import com.torneno.services.ServiceContext;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

/**
 * Binds data sources (ix type "dataSource") between their local ids and their uuids, through the
 * {@link DataSourceService}. A Spring bean, found by its class.
 */
public class DataSourceBindingService implements BindingService {
  private static final String TYPE_KEY = "dataSource";

  private final DataSourceService service;

  public DataSourceBindingService(DataSourceService service) {
    this.service = service;
  }

  public void setServiceContext(ServiceContext sc) {}

  @SuppressWarnings("unchecked")
  @Override
  public <I, U> Map<String, U[]> bind(Map<String, I[]> idPerType) {
    // The array must really be a Long[]; an array of any other type makes this cast throw
    // ClassCastException.
    Long[] ids = (Long[]) idPerType.get(TYPE_KEY);
    if (ids == null || ids.length == 0) {
      // Even with no input, the result has one entry: an empty array.
      return Collections.singletonMap(TYPE_KEY, (U[]) new String[0]);
    }
    // Ids [5, null] throw here, before the service is called.
    if (Iterables.any(Arrays.asList(ids), Predicates.isNull())) {
      throw new NullPointerException("Binding of [null] local id is not allowed");
    }
    // ids without a uuid map to null
    Map<Long, String> idsToUuids = service.getUuidsFromIds(ids);
    // Each input position gets its own slot, so a duplicate id gets the same uuid twice.
    String[] uuids = Arrays.stream(ids).map(idsToUuids::get).toArray(String[]::new);
    return ImmutableMap.<String, U[]>of(TYPE_KEY, (U[]) uuids);
  }

  @SuppressWarnings("unchecked")
  @Override
  public <I, U> Map<String, I[]> find(Map<String, U[]> uuidsPerType) {
    String[] uuids = (String[]) uuidsPerType.get(TYPE_KEY);
    if (uuids == null || uuids.length == 0) {
      return Collections.singletonMap(TYPE_KEY, (I[]) new Long[0]);
    }
    Map<String, Long> uuidsToIds = service.getIdsFromUuids(uuids);
    // Uuids that the service does not match become null ids at the same positions.
    Long[] ids = Arrays.stream(uuids).map(uuidsToIds::get).toArray(Long[]::new);
    return ImmutableMap.<String, I[]>of(TYPE_KEY, (I[]) ids);
  }
}
