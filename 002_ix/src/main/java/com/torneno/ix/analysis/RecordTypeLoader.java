/*
 * Loads record types for the replicator, one per fetch. The type id it supports is looked up at
 * construction from the data type provider, then used for support checks, getType and refs. A full
 * load collects the ids of all non-system record types. A targeted load maps the refs' UUIDs to
 * ids through the record type service. Both feed an iterator that fetches each record type's full
 * view by id.
 */
package com.torneno.ix.analysis;

import com.appian.dl.replicator.Loader;
import com.appian.dl.repo.TypedRef;
import com.appian.dl.repo.TypedRefImpl;
import com.torneno.ix.analysis.index.IaType;
import com.torneno.record.domain.RecordType;
import com.torneno.record.domain.RecordTypeSummary;
import com.torneno.record.persistence.RecordTypeDao;
import com.torneno.record.service.RecordTypeService;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.type.ExtendedDataTypeProvider;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class RecordTypeLoader extends LoaderBase<Long, RecordType, Long> implements Loader<Long, RecordType, Long> {

  static final int LOADING_BATCH_SIZE = 1;

  /**
   * Static, yet every constructor call rebuilds it, so it holds the type id of the most recently
   * constructed loader.
   */
  private static ImmutableSet<Long> allSupportedTypes;
  private RecordTypeService recordTypeService;
  private Long recordTypeTypeId;

  public RecordTypeLoader(RecordTypeService recordTypeService, ExtendedDataTypeProvider extendedDataTypeProvider) {
    this.recordTypeService = recordTypeService;
    // Resolved once here; supports, getType, getTypedRef and the supported set all reuse this
    // value.
    this.recordTypeTypeId = IaType.RECORD_TYPE.getTypeId(extendedDataTypeProvider);
    allSupportedTypes = new ImmutableSet.Builder<Long>().add(recordTypeTypeId).build();
  }

  @Override
  public boolean supports(Object type) {
    return recordTypeTypeId.equals(type);
  }

  @Override
  public Set<Long> getAllSupportedTypes() {
    return allSupportedTypes;
  }

  @Override
  public Long getType() {
    return recordTypeTypeId;
  }

  @Override
  public int getLoadingBatchSize() {
    return LOADING_BATCH_SIZE;
  }

  @Override
  public Iterator<RecordType> getAll() {
    List<Long> ids = Lists.newArrayList();
    List<RecordTypeSummary> recordTypeSummaryList = recordTypeService.getAllNonSystemRecordTypes();
    for (RecordTypeSummary recordTypeSummary : recordTypeSummaryList) {
      ids.add(recordTypeSummary.getId());
    }
    return getRecordTypesByIds(ids);
  }

  private Iterator<RecordType> getRecordTypesByIds(Collection<Long> ids) {
    // Skips building an iterator when there is nothing to load.
    if(ids.isEmpty()) {
      return Iterators.emptyIterator();
    }

    return new IteratorOverRecordTypesById(recordTypeService, Lists.newArrayList(ids));
  }

  @Override
  public Iterator<RecordType> get(Set<TypedRef<Long, Long>> ids) {
    if(ids.isEmpty()) {
      return Iterators.emptyIterator();
    }

    String[] uuids = toUuidsArray(ids);
    // Only the values of the UUID-to-id map are used; its keys are dropped.
    Collection<Long> recordTypeIds = recordTypeService.getIdsFromUuids(uuids).values();
    return getRecordTypesByIds(recordTypeIds);
  }

  @Override
  public TypedRef<Long, Long> getTypedRef(RecordType value) {
    // Unlike the process loaders, this ref carries the numeric id alongside the UUID.
    return new TypedRefImpl<>(recordTypeTypeId, value.getId(), value.getUuid());
  }

  private static class IteratorOverRecordTypesById extends LoadingIterator<RecordType, Long> implements Iterator<RecordType> {
    private final RecordTypeService rtSvc;

    public IteratorOverRecordTypesById(RecordTypeService rtSvc, List<Long> ids) {
      super(ids);
      this.rtSvc = Objects.requireNonNull(rtSvc);
    }

    @Override
    protected RecordType load(Long id) throws AppianException {
      // Each id is read with the Full view, and the result is cast because the call is not
      // declared to return RecordType.
      return (RecordType) rtSvc.get(id, RecordTypeDao.View.Full);
    }

    @Override
    protected String getItemName() {
      return "record type";
    }
  }
}
