/*
 * Stores and reads activity records in a repository that is fetched from a supplier on every call,
 * converting each IxActivityInfo to and from TypedValue through the extended data type provider.
 * The record datatype is resolved once in the constructor; on each query it is joined with the
 * current service context's time zone to form the request. Both list reads take the first
 * batchSize records, newest timestamp first, with ties ordered by username ascending.
 */
package com.torneno.ix.activity;

import com.appian.dl.query.Criteria;
import com.appian.dl.query.GenericQuery;
import com.appian.dl.query.PagingInfo;
import com.appian.dl.query.Query;
import com.appian.dl.query.SortInfo;
import com.appian.dl.repo.PersistRequest;
import com.appian.dl.repo.QueryRequest;
import com.appian.dl.repo.QueryResult;
import com.appian.dl.repo.cdt.CdtRepo;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.ExtendedDataTypeProvider;
import com.torneno.type.cdt.IxActivityInfo;
import com.torneno.type.util.TypedValues;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Implementation of the {@link IxActivityService} backed by a {@link CdtRepo}.
 *
 * @see IxActivityService
 */
public class IxActivityServiceImpl implements IxActivityService {

  private final Supplier<CdtRepo> cdtRepoSupplier;
  private final ServiceContextProvider serviceContextProvider;
  private final ExtendedDataTypeProvider extendedDataTypeProvider;
  /**
   * Resolved once by qualified name and reused for every query request.
   */
  private final Datatype datatype;

  /**
   * Creates a new instance of the {@link IxActivityServiceImpl}.
   *
   * @param cdtRepoSupplier the supplier of the repo for {@link IxActivityInfo}.
   * @param serviceContextProvider  the established service context provider.
   * @param extendedDataTypeProvider for mapping back and forth between {@link IxActivityInfo} and {@link TypedValue}.
   */
  public IxActivityServiceImpl(final Supplier<CdtRepo> cdtRepoSupplier, final ServiceContextProvider serviceContextProvider, final ExtendedDataTypeProvider extendedDataTypeProvider) {
    this.extendedDataTypeProvider = extendedDataTypeProvider;
    this.cdtRepoSupplier = Preconditions.checkNotNull(cdtRepoSupplier);
    this.serviceContextProvider = Preconditions.checkNotNull(serviceContextProvider);
    // The provider is dereferenced here, so a null provider fails during construction even without
    // a null check.
    this.datatype = extendedDataTypeProvider.getTypeByQualifiedName(IxActivityInfo.QNAME);
  }

  @Override
  public void recordActivity(final IxActivityInfo info) {
    // Overwrites any id already on the argument with a new random UUID, changing the caller's
    // object before it is converted and upserted.
    info.setId(UUID.randomUUID().toString());
    final TypedValue infoTv = info.toTypedValue();
    final PersistRequest<Datatype, TypedValue, TypedValue> persistRequest = PersistRequest.builder()
        .upsert(infoTv).build();
    // The repository is looked up again through the supplier for each operation.
    getRepo().persist(persistRequest);
  }

  @Override
  public List<IxActivityInfo> getActivities(int batchSize) {
    // Offset 0 and size batchSize return only the first page; timestamp descending puts the newest
    // first, and username ascending orders records that share a timestamp.
    final PagingInfo pagingInfo = new PagingInfo(0, batchSize,
        new SortInfo[] {SortInfo.desc("timestamp"), SortInfo.asc("username")});
    final Query<TypedValue> query = GenericQuery.builder().page(pagingInfo).build();
    // Unlike getActivitiesByQuery, this returns only the converted rows and drops the total count.
    final QueryResult<TypedValue> queryResult = getRepo().query(createQueryRequest(query));
    return queryResult.getResults().stream()
      .map(tv -> new IxActivityInfo(tv, extendedDataTypeProvider))
      .collect(Collectors.toList());
  }

  @Override
  public List<IxActivityInfo> getActivitiesByAction(final IxActivityAction action, final int batchSize) {
    final PagingInfo pagingInfo = new PagingInfo(0, batchSize,
        new SortInfo[] {SortInfo.desc("timestamp"), SortInfo.asc("username")});
    // Matches on the stored action key string, which is the same key the builder writes through
    // setAction.
    final Criteria criteria = GenericQuery.GenericBuilder.FilterOpLiteral.eq("action",
        TypedValues.tvString(action.getKey()));
    final Query<TypedValue> query = GenericQuery.builder().criteria(criteria).page(pagingInfo).build();
    // Delegates conversion to getActivitiesByQuery and keeps only the result list.
    return getActivitiesByQuery(query).getResults();
  }

  @Override
  public QueryResult<IxActivityInfo> getActivitiesByQuery(final Query<TypedValue> query) {
    final QueryResult<TypedValue> queryResult = getRepo().query(createQueryRequest(query));
    final List<IxActivityInfo> results = queryResult.getResults().stream()
      .map(tv -> new IxActivityInfo(tv, extendedDataTypeProvider))
      .collect(Collectors.toList());
    // The repository's total count passes through unchanged, so it can exceed the size of the
    // returned page; the converted rows are copied into an immutable list.
    return new QueryResult<>(queryResult.getTotalCount(), ImmutableList.copyOf(results));
  }

  @Override
  public long getActivityCount() {
    return getRepo().count();
  }

  @Override
  @VisibleForTesting
  public void deleteAll() {
    getRepo().deleteData();
  }

  /**
   * Nothing is cached here, so each call sees whatever repository the supplier currently returns.
   */
  private CdtRepo getRepo() {
    return cdtRepoSupplier.get();
  }

  private QueryRequest<Datatype, TypedValue> createQueryRequest(final Query<TypedValue> query) {
    // The time zone is read from the service context at request time, not fixed at construction.
    return QueryRequest.request(datatype, query).timeZone(serviceContextProvider.get().getTimeZone()).build();
  }
}
