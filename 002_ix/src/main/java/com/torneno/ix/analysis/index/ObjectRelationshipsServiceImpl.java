/*
 * Stores per-object dependency records in a CDT repository and answers dependency, impact and
 * existence questions from them. Each record is keyed by its own uuid and holds relationships to
 * other objects. Dependencies are read from an object's own record, while impacts are found by
 * searching other records whose relationships point at the object. Writes pass through
 * validateDependencies, which drops records over the configured direct-precedents limit, and then
 * buildPersistRequest, which turns records into typed values inside one upsert request; the
 * blocking collection persist waits on persistAsync. Every query runs against the dependencies
 * datatype with the shared data limit, and the repository is fetched from the supplier on each
 * call.
 */
package com.torneno.ix.analysis.index;

import static com.appian.dl.query.GenericQuery.GenericBuilder.FilterOpLiteral.eq;
import static com.appian.dl.query.GenericQuery.GenericBuilder.FilterOpLiteral.filter;
import static com.appian.dl.query.GenericQuery.GenericBuilder.LogicalOp.and;
import static com.appian.dl.query.QueryBuilderTools.Selector.column;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.collect.Lists.newArrayListWithExpectedSize;
import static com.google.common.collect.Maps.newLinkedHashMap;
import static com.google.common.util.concurrent.Uninterruptibles.getUninterruptibly;

import com.appian.dl.cdt.TypedValues;
import com.appian.dl.core.concurrent.ListenableFutureWithLazyTransform;
import com.appian.dl.query.Criteria;
import com.appian.dl.query.Filter;
import com.appian.dl.query.FilterOperator;
import com.appian.dl.query.GenericQuery;
import com.appian.dl.query.Query;
import com.appian.dl.query.QueryOptions;
import com.appian.dl.repo.Entity;
import com.appian.dl.repo.EntityImpl;
import com.appian.dl.repo.ErrorMetadata;
import com.appian.dl.repo.FailedMod;
import com.appian.dl.repo.ModUpsert;
import com.appian.dl.repo.PersistException;
import com.appian.dl.repo.PersistRequest;
import com.appian.dl.repo.PersistResult;
import com.appian.dl.repo.PersistenceMetadata;
import com.appian.dl.repo.PersistenceMetadataImpl;
import com.appian.dl.repo.QueryRequest;
import com.appian.dl.repo.Schema;
import com.appian.dl.repo.WriteVisibilityLevel;
import com.appian.dl.repo.cdt.CdtRepo;
import com.torneno.ix.analysis.ImpactAnalysisConfiguration;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.exceptions.LocaleFormatter;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;
import com.torneno.type.util.Datatypes;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Supplier;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.elasticsearch.index.engine.VersionConflictEngineException;

public class ObjectRelationshipsServiceImpl implements ObjectRelationshipsService {
  private static final Logger LOG = Logger.getLogger(ObjectRelationshipsServiceImpl.class);
  
  private static final Datatype DEPENDENCIES_DT = ObjectDependencies.getDatatype();
  private static final ImmutableSet<Datatype> IA_DTS = ImmutableSet.of(DEPENDENCIES_DT);
  /**
   * 100,000,000 bytes, attached through QUERY_OPTIONS_WITH_DATA_LIMIT to every query built in this
   * class, so large impact or dependency scans are capped by the repository rather than by result
   * count.
   */
  private static final long QUERY_DATA_LIMIT_IN_BYTES = 100000000;
  private static final QueryOptions QUERY_OPTIONS_WITH_DATA_LIMIT = QueryOptions.builder()
      .dataLimitInBytes(QUERY_DATA_LIMIT_IN_BYTES)
      .build();
  
  /**
   * Asked for a repository on every operation through getRepo, so each call uses whatever instance
   * the supplier hands out at that moment; the constructor rejects a null supplier.
   */
  private final Supplier<CdtRepo> repoSupplier;
  public ObjectRelationshipsServiceImpl(Supplier<CdtRepo> repoSupplier) {
    this.repoSupplier = checkNotNull(repoSupplier);
  }
  
  private CdtRepo getRepo() {
    return repoSupplier.get();
  }
  
  /**
   * Ids and versions come from the records themselves ("uuid" and "version" are not generated).
   * Relationship and its list type are registered so the nested relationships inside a
   * dependencies record can be stored.
   */
  public static Schema<Datatype> getSchema() {
    PersistenceMetadata dependenciesMd = PersistenceMetadataImpl.builder()
        .idPropertyName("uuid").isGeneratedId(false)
        .versionPropertyName("version").isGeneratedVersion(false)
        .build();
    Entity<Datatype> dependenciesEntity = new EntityImpl(ObjectDependencies.getDatatype(),
        dependenciesMd);
    return Schema.builder()
        .addEntities(dependenciesEntity)
        .addTypes(Relationship.getDatatype(), Relationship.getListDatatype())
        .build();
  }
  @Override
  public void deleteData() {
    getRepo().deleteData();
  }

  @Override
  public void deleteObjectDependencies(Set<IaType> types) {
    if (types.isEmpty()) {
      return;
    }
    // Issues one delete-by-criteria call per type, each matching records whose "type" field equals
    // that type's name; the deletes are separate calls, not one combined filter.
    for (IaType type : types) {
      TypedValue filterValueTv = new TypedValue(AppianTypeLong.STRING, type.getName());
      Filter<TypedValue> filter = GenericQuery.GenericBuilder.FilterOpLiteral.filter("type", FilterOperator.EQUALS, filterValueTv);
      getRepo().deleteDataByCriteria(DEPENDENCIES_DT, filter);
    }
  }
  
  @Override
  public ObjectDependenciesPersistResult persist(Collection<ObjectDependencies> deps,
      boolean makeChangesVisibleImmediately) {
    // The empty check runs before validation, so an empty input never reaches the repository or
    // the configuration lookup.
    if (deps.isEmpty()) {
      return ObjectDependenciesPersistResult.empty();
    }
    try {
      ListenableFuture<ObjectDependenciesPersistResult> future =
          persistAsync(deps, makeChangesVisibleImmediately);
      // Blocks without reacting to thread interrupts until the async persist finishes.
      return getUninterruptibly(future);
    } catch (ExecutionException e) {
      // The wrapped cause is rethrown directly when unchecked and wrapped in a RuntimeException
      // when checked, so callers never see ExecutionException.
      throw Throwables.propagate(e.getCause());
    }
  }
  
  @Override
  public ListenableFuture<ObjectDependenciesPersistResult> persistAsync(Collection<ObjectDependencies> deps,
      boolean makeChangesVisibleImmediately) {
    // Over-limit records are removed first; if that leaves nothing, an already-completed empty
    // result is returned and the repository is not called.
    final Collection<ObjectDependencies> ods = validateDependencies(deps);
    if (ods.isEmpty()) {
      return Futures.immediateFuture(ObjectDependenciesPersistResult.empty()); 
    }
    final PersistRequest<Datatype, TypedValue, TypedValue> q = buildPersistRequest(ods,
        makeChangesVisibleImmediately);
    final ListenableFuture<PersistResult<TypedValue>> persistFuture = getRepo().persistAsync(q);
    // Adapts the repository future so that callers get an ObjectDependenciesPersistResult: a
    // normal completion goes through transform and a failed one through transformException. Both
    // use the validated collection ods, not the caller's original deps.
    return new ListenableFutureWithLazyTransform<PersistResult<TypedValue>, ObjectDependenciesPersistResult>() {
      @Override
      protected ListenableFuture<PersistResult<TypedValue>> delegate() {
        return persistFuture;
      }

      @Override
      protected ObjectDependenciesPersistResult transform(PersistResult<TypedValue> result) {
        return persistResultToOdPersistResult(ods, result);
      }

      @Override
      protected ObjectDependenciesPersistResult transformException(
          ExecutionException e) throws ExecutionException {
        // A failure is turned into a result with per-record errors instead of being rethrown,
        // assuming the cause is a PersistException.
        return persistExceptionToOdPersistResult(ods, (PersistException) e.getCause());
      }
    };
  }
  
  private static List<TypedValue> odsToTvs(Collection<ObjectDependencies> deps) {
    List<TypedValue> tvs = newArrayListWithExpectedSize(deps.size());
    for (ObjectDependencies dep : deps) {
      TypedValue dependenciesTv = ObjectDependencies.toTv(dep);
      tvs.add(dependenciesTv);
    }
    return tvs;
  }
  
  /**
   * The repository result is not inspected; the counts come only from the size of the validated
   * collection, with 0 in the first position.
   */
  private ObjectDependenciesPersistResult persistResultToOdPersistResult(
      Collection<ObjectDependencies> deps, PersistResult<TypedValue> persistResult) {
    return ObjectDependenciesPersistResult.successful(0, deps.size());
  }
  
  private ObjectDependenciesPersistResult persistExceptionToOdPersistResult(
      Collection<ObjectDependencies> deps, PersistException e) {
    // Example: 10 records sent, 7 persisted, 2 version conflicts and 1 other failure give
    // result(2, 7, map of one typed uuid to its error). Only failures that are not version
    // conflicts go into the error map.
    int numSuccessful = e.getPersistedMods().size();
    int numSkipped = 0;
    ImmutableMap.Builder<TypedUuid, ErrorMetadata> failed = ImmutableMap.builder();
    for (FailedMod<Datatype, TypedValue, TypedValue> fm : e.getFailedMods()) {
      if (isVersionConflictError(fm)) {
        numSkipped++;
      } else {
        TypedUuid tu = getTypedUuidFromFailedUpsert(fm);
        failed.put(tu, fm.getError());
      }
    }
    return ObjectDependenciesPersistResult.result(numSkipped, numSuccessful, failed.build());
  }
  
  private static boolean isVersionConflictError(FailedMod<?, ?, ?> fm) {
    String conflictErrorCode = "409";
    // Both conditions must hold: error code "409" and a message starting with the simple name of
    // the search engine's version-conflict exception. A 409 with any other message counts as a
    // real failure.
    return conflictErrorCode.equals(fm.getError().getErrorCode()) &&
        fm.getError().getErrorMessage().startsWith(VersionConflictEngineException.class.getSimpleName());
  }
  
  private static TypedUuid getTypedUuidFromFailedUpsert(FailedMod<Datatype, TypedValue, TypedValue> fm) {
    // The cast relies on buildPersistRequest adding only upserts, so every failed mod in this flow
    // is an upsert whose value is a dependencies typed value.
    ModUpsert<Datatype, TypedValue, TypedValue> upsert = (ModUpsert<Datatype, TypedValue, TypedValue>) fm.getMod();
    TypedValue tv = upsert.getValue();
    return ObjectDependencies.getTypedUuidFromTv(tv);
  }
  
  @Override
  public void persist(ObjectDependencies dependencies) {
    // The single-record public overload always asks for immediately visible (STRICT) writes.
    persist(dependencies, true);
  }
  
  private void persist(ObjectDependencies dependencies, boolean makeChangesVisibleImmediately) {
    if (LOG.isDebugEnabled()) {
      LOG.debug("Processing dependencies: " + dependencies);
    }

    // Validation wraps the record in a singleton, so a record over the limit is dropped with a
    // warning and the method returns without writing or throwing.
    Collection<ObjectDependencies> ods = validateDependencies(Collections.singleton(dependencies));

    if (ods.isEmpty()) {
      return;
    }

    PersistRequest<Datatype, TypedValue, TypedValue> q =
        buildPersistRequest(ods, makeChangesVisibleImmediately);
    getRepo().persist(q);
  }
  
  private PersistRequest<Datatype, TypedValue, TypedValue> buildPersistRequest(
      Collection<ObjectDependencies> ods, boolean makeChangesVisibleImmediately) {
    List<TypedValue> dependenciesTvs = odsToTvs(ods);
    if (LOG.isDebugEnabled()) {
      for (TypedValue tv : dependenciesTvs ) {
        LOG.debug("Dependencies TV: " + tv);
      }   
    }
    // true maps to STRICT visibility and false to EVENTUAL_SEQUENTIAL, trading write latency
    // against how soon readers see the upsert.
    return PersistRequest.builder()
        .upsert(dependenciesTvs)
        .writeVisibility(makeChangesVisibleImmediately ?
            WriteVisibilityLevel.STRICT :
            WriteVisibilityLevel.EVENTUAL_SEQUENTIAL)
        .build();
  }
  
  @Override
  public ObjectDependencies getDependencies(TypedUuid object) {
    // Never yields null for the requested object, because getDependenciesFiltered puts an entry,
    // possibly an empty one, for every input object.
    return getDependencies(Collections.singleton(object)).get(object);
  }

  @Override
  public Map<TypedUuid, ObjectDependencies> getDependencies(Set<TypedUuid> objects) {
    return getDependenciesFiltered(objects, IaType.ALL_TYPES);
  }
  
  @Override
  public Map<TypedUuid, ObjectDependencies> getDependenciesFiltered(Set<TypedUuid> objects,
      Set<IaType> dependencyTypesToInclude) {
    Map<TypedUuid, ObjectDependencies> result = Maps.newHashMapWithExpectedSize(objects.size());
    // The query matches on uuid only, so records of other types that share a uuid can come back;
    // the type check in the loop below excludes them.
    Query<TypedValue> query = buildGetDependenciesQuery(TypedUuid.getUuids(objects));
    List<TypedValue> tvs = getRepo().query(QueryRequest.request(DEPENDENCIES_DT, query).build())
        .getResults();
    // Relationships are narrowed to the requested dependency types on the client side after
    // loading, not in the query.
    List<ObjectDependencies> ods = ObjectDependencies.fromTvFilteredByType(tvs, dependencyTypesToInclude);

    // Nested scan over objects and loaded records; the first record whose type and uuid both match
    // wins. Example: asking for {PROCESS:a, RULE:b} when only RULE:b is stored yields a real
    // record for b and an empty record built from PROCESS:a.
    for (TypedUuid obj : objects) {
      for (ObjectDependencies od : ods) {
        if (od.getType().equals(obj.getType()) && od.getUuid().equals(obj.getUuid())) {
          result.put(obj, od);
          break;
        }
      }
      if (result.get(obj) == null) {
        result.put(obj, ObjectDependencies.builder(obj, null).build());
      }
    }

    if (LOG.isDebugEnabled()) {
      LOG.debug("Result dependencies: " + result);
    }
    return result;
  }
  
  @VisibleForTesting
  static Query<TypedValue> buildGetDependenciesQuery(Set<String> uuids) {
    // Loads whole records (no column selection) for all requested uuids in one IN query, unsorted
    // and uncapped in count.
    Query<TypedValue> query = tvQueryBuilder()
        .criteria(GenericQuery.GenericBuilder.FilterOpLiteral.filter(
            "uuid", FilterOperator.IN, TypedValues.tvStringList(uuids)))
        .allUnsorted()
        .options(QUERY_OPTIONS_WITH_DATA_LIMIT)
        .build();
    if (LOG.isDebugEnabled()) {
      LOG.debug("Query for dependencies: " + query);
    }
    return query;
  }
  
  @Override
  public Map<String, Boolean> existsDependency(IaType fromType, Set<String> toUuids) {
    // An empty request returns an empty map without querying.
    if (toUuids.isEmpty()) {
      return new HashMap<String, Boolean>(0);
    }
    Query<TypedValue> query = buildExistsDependencyOfTypeQuery(fromType, toUuids);
    List<TypedValue> tvs = getRepo().query(QueryRequest.request(DEPENDENCIES_DT, query).build())
        .getResults();

    Map<String, Boolean> result = Maps.newHashMapWithExpectedSize(toUuids.size());
    // Every requested uuid starts as false, so uuids absent from the results stay false.
    for (String toUuid : toUuids) {
      result.put(toUuid, false);
    }

    for (TypedValue tv : tvs) {
      // The query selects only relationships.uuid, so each row is a dictionary with exactly one
      // entry whose value is a string array of the related uuids; getOnlyElement throws if a row
      // carries more than one entry.
      TypedValue returnedUuidsTv = Iterables.getOnlyElement(Datatypes.getDictionaryValue(tv).values());
      String[] returnedUuids = (String[]) returnedUuidsTv.getValue();
      if (LOG.isDebugEnabled()) {
        LOG.debug("TypedValue String array: " + Arrays.toString(returnedUuids));
      }
      // Rows can list related uuids that were not requested, so only keys already present are set
      // to true. Example: request {a, b} and a row returning [a, c] gives a=true, b=false; c is
      // ignored.
      for (String returnedUuid : returnedUuids) {
        if (result.containsKey(returnedUuid)) {
          result.put(returnedUuid, true);
        }
      }
    }
    return result;
  }
  
  /* Builds a query to check for links from a type to several uuids.  */
  @VisibleForTesting
  static Query<TypedValue> buildExistsDependencyOfTypeQuery(IaType fromType, Set<String> toUuids) {
    // Combines the two conditions: the record's own type is fromType and at least one relationship
    // uuid is in toUuids; only the relationship uuid column is returned.
    Query<TypedValue> query = tvQueryBuilder()
        .select(column("relationships.uuid"))
        .criteria(and(
          eq("type", TypedValues.tvString(fromType.getName())),
          filter("relationships.uuid", 
                 FilterOperator.IN, TypedValues.tvStringList(toUuids))))
        .allUnsorted()
        .options(QUERY_OPTIONS_WITH_DATA_LIMIT)
        .build();
    if (LOG.isDebugEnabled()) {
      LOG.debug("Query to check for existence of a dependency from a type to several uuids: " + query);
    }
    return query;
  }
  
  @Override
  public Map<TypedUuid, Boolean> existsDependency(TypedUuid from, Set<TypedUuid> to) {
    // The lookup uses only the uuid of from, not its type.
    Query<TypedValue> query = buildExistsDependencyQuery(from);
    List<TypedValue> tvs = getRepo().query(QueryRequest.request(DEPENDENCIES_DT, query).build())
        .getResults();
    // With no record for from, every target maps to false.
    if (tvs.isEmpty()) {
      Map<TypedUuid, Boolean> emptyResult = Maps.newHashMap();
      for (TypedUuid typedUuid : to) {
        emptyResult.put(typedUuid, false);
      }
      return emptyResult;
    } else {
      // Only the first row is used, matching the single-result query; each target is tested with
      // contains on that record.
      ObjectDependencies od = ObjectDependencies.fromTv(tvs.get(0));
      Map<TypedUuid, Boolean> result = Maps.newHashMap();
      for (TypedUuid typedUuid : to) {
        result.put(typedUuid, od.contains(typedUuid));
      }
      return result;
    }
  }
  
  /* Builds a query to check for links from an object to several others. */
  @VisibleForTesting
  static Query<TypedValue> buildExistsDependencyQuery(TypedUuid from) {
    // Matches the record by uuid and asks for at most one result.
    Query<TypedValue> query = tvQueryBuilder()
        .criteria(eq("uuid", TypedValues.tvString(from.getUuid())))
        .singleResult()
        .options(QUERY_OPTIONS_WITH_DATA_LIMIT)
        .build();
    if (LOG.isDebugEnabled()) {
      LOG.debug("Query to retrieve a single object and its dependencies: " + query);
    }
    return query;
  }
  
  @Override
  public Map<TypedUuid, Long> getCountOfDependencies(Set<TypedUuid> objects) {
    return getCountOfDependenciesFiltered(objects, IaType.ALL_TYPES);
  }
  
  @Override
  public Map<TypedUuid, Long> getCountOfDependenciesFiltered(Set<TypedUuid> objects,
      Set<IaType> dependencyTypesToInclude) {
    // Counts come from fully loaded records, so an object without a stored record gets the count
    // of its empty placeholder record rather than being left out.
    Map<TypedUuid, ObjectDependencies> uuidToObjects =
        getDependenciesFiltered(objects, dependencyTypesToInclude);
    Map<TypedUuid, Long> uuidToCount = Maps.newHashMapWithExpectedSize(objects.size());
    for (Map.Entry<TypedUuid, ObjectDependencies> entry : uuidToObjects.entrySet()) {
      uuidToCount.put(entry.getKey(), (long) entry.getValue().numUniqueRelationships());
    }
    return uuidToCount;
  }
  
  @Override
  public ObjectImpacts getImpacts(TypedUuid object) {
    return getImpacts(Collections.singleton(object)).get(object);
  }

  @Override
  public Map<TypedUuid, ObjectImpacts> getImpacts(Set<TypedUuid> objects) {
    return getImpactsFiltered(objects, IaType.ALL_TYPES);
  }
  
  @Override
  public Map<TypedUuid, ObjectImpacts> getImpactsFiltered(Set<TypedUuid> objects,
      Set<IaType> impactTypesToInclude) {
    // A linked map keeps the iteration order of the input set in the result.
    Map<TypedUuid, ObjectImpacts> result = newLinkedHashMap();
    Query<TypedValue> query = buildGetImpactsQuery(objects, impactTypesToInclude);
    List<TypedValue> dependencyTvs = getRepo().query(QueryRequest.request(DEPENDENCIES_DT, query).build())
        .getResults();
    // Unlike the dependency lookup, the record type filter was already applied in the query, so no
    // further type filtering happens here.
    List<ObjectDependencies> odList = ObjectDependencies.fromTv(dependencyTvs);

    if (LOG.isDebugEnabled()) {
      LOG.debug("Loaded objects: " + odList);
    }

    // Every requested object gets an entry, even with no impacts. The query can return a record
    // for any matched uuid, so contains re-checks that a record really points at this object. Each
    // relationship to it adds one impact naming the referencing record's type and uuid together
    // with that relationship's breadcrumbs.
    for (TypedUuid obj : objects) {
      ObjectImpacts.Builder oiBuilder = ObjectImpacts.builder(obj, null);
      for (ObjectDependencies od : odList) {
        if (od.contains(obj)) {
          Set<Relationship> rels = od.getRelationshipsForTypedUuid(obj);
          for (Relationship relationship : rels) {
            oiBuilder.add(od.getType(), od.getUuid(), null, relationship.getBreadcrumbs());
          }
        }
      }
      result.put(obj, oiBuilder.build());
    }

    if (LOG.isDebugEnabled()) {
      LOG.debug("Result impacts: " + result);
    }

    return result;
  }
  
  static Query<TypedValue> buildGetImpactsQuery(Set<TypedUuid> objects,
      Set<IaType> impactTypesToInclude, String... selectedCols) {
    Criteria criteria = buildDependenciesFilter(objects, impactTypesToInclude);
    Query<TypedValue> query;
    // With column names, only those columns come back (dictionary rows); with none, whole records
    // come back for conversion to ObjectDependencies.
    if (selectedCols.length > 0) {
      query = tvQueryBuilder()
          .select(selectedCols)
          .criteria(criteria)
          .allUnsorted()
          .options(QUERY_OPTIONS_WITH_DATA_LIMIT)
          .build();
    } else {
      query = tvQueryBuilder()
          .criteria(criteria)
          .allUnsorted()
          .options(QUERY_OPTIONS_WITH_DATA_LIMIT)
          .build();
    }
    if (LOG.isDebugEnabled()) {
      LOG.debug("Query for impacts: " + query);
    }
    return query;
  }
  
  @Override
  public Map<TypedUuid, Long> getCountOfImpacts(Set<TypedUuid> objects) {
    return getCountOfImpactsFiltered(objects, IaType.ALL_TYPES);
  }
  
  @Override
  public Map<TypedUuid, Long> getCountOfImpactsFiltered(Set<TypedUuid> objects,
      Set<IaType> impactTypesToInclude) {
    // Reuses the full impact lookup, so the counting cost is the same as loading every impacting
    // record.
    Map<TypedUuid, ObjectImpacts> uuidToObjects = getImpactsFiltered(objects, impactTypesToInclude);
    Map<TypedUuid, Long> uuidToCount = Maps.newHashMapWithExpectedSize(objects.size());
    for (Map.Entry<TypedUuid, ObjectImpacts> entry : uuidToObjects.entrySet()) {
      uuidToCount.put(entry.getKey(), (long) entry.getValue().numUniqueRelationships());
    }
    return uuidToCount;
  }
  
  @Override
  public Set<TypedUuid> getUniqueImpactsFiltered(Set<TypedUuid> objects,
      Set<IaType> impactTypesToInclude) {
    // Either set being empty returns an empty set without querying.
    if (objects.isEmpty() || impactTypesToInclude.isEmpty()) {
      return ImmutableSet.of();
    }
    // Selecting only "type" and "uuid" gives one small dictionary per impacting record, read
    // through the TypedUuid property keys below.
    Query<TypedValue> query = buildGetImpactsQuery(objects, impactTypesToInclude,
        "type", "uuid");
    List<TypedValue> impactTvs = getRepo().query(QueryRequest.request(DEPENDENCIES_DT, query).build())
        .getResults();

    if (LOG.isDebugEnabled()) {
      LOG.debug("Query result: " + impactTvs);
    }
    // The set builder drops duplicates, so the same impacting object is returned once.
    ImmutableSet.Builder<TypedUuid> uniqueImpacts = ImmutableSet.builder();
    for (TypedValue impactTv : impactTvs) {
      Map<TypedValue, TypedValue> dictionary = Datatypes.getDictionaryValue(impactTv);
      IaType type = IaType.valueOfName((String) dictionary.get(TypedUuid.PROP_TYPE_TV).getValue());
      String uuid = (String) dictionary.get(TypedUuid.PROP_UUID_TV).getValue();
      TypedUuid impact = new TypedUuid(type, uuid);
      uniqueImpacts.add(impact);
    }
    return uniqueImpacts.build();
  }
  
  @Override
  public Set<ObjectDependencies> getDependenciesFilteredByTypeIdReferences(Set<Long> typeIds) {
    // Matches records having a relationship of data-type kind whose id is in typeIds; the id list
    // is sent as an integer list built from the Long values.
    Criteria typeIdsCriteria = and(
        filter("relationships.type",
            FilterOperator.EQUALS, TypedValues.tvString(IaType.DATA_TYPE.getName())),
        filter("relationships.id", FilterOperator.IN,
            TypedValues.tvIntegerList(typeIds.toArray(new Long[typeIds.size()])))
    );
    Query<TypedValue> query = tvQueryBuilder()
        .criteria(typeIdsCriteria)
        .allUnsorted()
        .options(QUERY_OPTIONS_WITH_DATA_LIMIT)
        .build();
    if (LOG.isDebugEnabled()) {
      LOG.debug("Query: " + query);
    }

    List<TypedValue> tvs = getRepo().query(QueryRequest.request(DEPENDENCIES_DT, query).build())
        .getResults();
    // The rows are narrowed again on the client side by the requested datatype ids before being
    // returned as a set.
    Set<ObjectDependencies> ods = ObjectDependencies.fromTvFilteredByDatatypeId(tvs, typeIds);

    if (LOG.isDebugEnabled()) {
      LOG.debug("Dependencies referencing type ids " + typeIds + ":" + ods);
    }

    return ods;
  }
  
  @Override
  public Set<TypedUuid> filterForAbsent(Set<TypedUuid> objects) {
    if (objects.isEmpty()) {
      // An empty input is returned as the same set instance, not a copy.
      return objects;
    }
    ImmutableSet.Builder<TypedUuid> objectsAbsent = ImmutableSet.builder();
    Query<TypedValue> query = buildFilterForAbsentQuery(TypedUuid.getUuids(objects));
    List<TypedValue> tvs = getRepo().query(QueryRequest.request(DEPENDENCIES_DT, query).build())
        .getResults();
    
    if (LOG.isDebugEnabled()) {
      LOG.debug("Query result: " + tvs);
    }
    ImmutableSet.Builder<String> objectsExistBuilder = ImmutableSet.builder();
    for (TypedValue tv : tvs) {
      Map<TypedValue, TypedValue> dictionary = Datatypes.getDictionaryValue(tv);
      // Presence is decided by uuid alone, so an object whose uuid is stored under a different
      // type still counts as present.
      String uuid = (String) dictionary.get(TypedUuid.PROP_UUID_TV).getValue();
      objectsExistBuilder.add(uuid);
    }
    ImmutableSet<String> objectsExist = objectsExistBuilder.build();
    // The result keeps input order and contains exactly the inputs whose uuid was not among the
    // returned rows.
    for (TypedUuid object : objects) {
      if (!objectsExist.contains(object.getUuid())) {
        objectsAbsent.add(object);
      }
    }
    return objectsAbsent.build();
  }
  
  /**
   *  Retrieves all Object Dependencies that match any of the specified UUIDs.
   */
  @VisibleForTesting
  static Query<TypedValue> buildFilterForAbsentQuery(Collection<String> uuids) {
    // Only the "uuid" column is selected, which keeps each row to a single small dictionary.
    Filter uuidsFilter = filter("uuid", FilterOperator.IN,
        TypedValues.tvStringList(uuids));
    Query<TypedValue> query = tvQueryBuilder()
        .select(column("uuid"))
        .criteria(uuidsFilter)
        .allUnsorted()
        .options(QUERY_OPTIONS_WITH_DATA_LIMIT)
        .build();
    if (LOG.isDebugEnabled()) {
      LOG.debug("Query: " + query);
    }
    return query;
  }
  
  private static Criteria buildDependenciesFilter(Set<TypedUuid> targetDependencies,
      Set<IaType> impactTypesToInclude) {
    // Targets are matched by uuid only, through any entry in a record's relationships list.
    Filter relationshipFilter = filter(
        "relationships.uuid", FilterOperator.IN,
        TypedValues.tvStringList(TypedUuid.getUuids(targetDependencies)));
    // The type condition is left out only when the set equals ALL_TYPES by content; any other set,
    // including an empty one, adds an IN filter on the record type.
    if (impactTypesToInclude.equals(IaType.ALL_TYPES)) {
      return relationshipFilter;
    }
    TypedValue impactTypesTv = TypedValues.tvStringList(IaType.getNames(impactTypesToInclude));
    return and(
        relationshipFilter,
        filter("type", FilterOperator.IN, impactTypesTv));
  }

  @Override
  public void deleteRelationships(Collection<String> uuids) {
    // Deletes whole records whose own uuid is in the list, not single relationships inside other
    // records.
    String[] uuidArray = uuids.toArray(new String[uuids.size()]);
    TypedValue filterValueTv = new TypedValue(AppianTypeLong.LIST_OF_STRING, uuidArray);
    Filter<TypedValue> filter = GenericQuery.GenericBuilder.FilterOpLiteral.filter("uuid", FilterOperator.IN, filterValueTv);
    getRepo().deleteDataByCriteria(ObjectDependencies.getDatatype(), filter);
  } 
  
  private static Query.Builder<TypedValue> tvQueryBuilder() {
    return GenericQuery.builder();
  }
  
  private Collection<ObjectDependencies> validateDependencies(Collection<ObjectDependencies> ods) {
    ImpactAnalysisConfiguration iaConfiguration = ConfigurationFactory.getConfiguration(ImpactAnalysisConfiguration.class);
    // The limit is read from configuration on every call, so a change to it applies to the next
    // persist.
    int directPrecedentsLimit = iaConfiguration.getDirectPrecedentsLimit();
    
    int invalidOdsCount = 0;
    // find number of invalid ods
    for (ObjectDependencies od: ods) {
      // Counts every relationship (numRelationships), not the unique count used for the dependency
      // totals.
      int directRefsCount = od.numRelationships();
      if (directRefsCount > directPrecedentsLimit) {
        invalidOdsCount++;
      }
    }
    
    // no invalid ods found; short-circuit and return input
    if (invalidOdsCount == 0) {
      // The caller's collection itself is returned, so callers of persistAsync then capture that
      // same instance.
      return ods;
    }

    // filter out invalid ods
    List<ObjectDependencies> filteredOds = newArrayListWithExpectedSize(ods.size() - invalidOdsCount);
    for (ObjectDependencies od: ods) {
      int directRefsCount = od.numRelationships();
      if (directRefsCount <= directPrecedentsLimit) {
        filteredOds.add(od);
      } else if (LOG.isEnabledFor(Level.WARN)) {
        LOG.warn(ErrorCode.IX_ANALYSIS_EXCEED_DIRECT_PRECEDENTS_LIMIT.getMessage(
                new LocaleFormatter(Locale.US), od.getType().toString(), od.getUuid(), directPrecedentsLimit, directRefsCount));
      }
    }
    return filteredOds;
  }
}
