/*
 * Turns batches of replicated objects into dependency records in the object relationships index.
 * On upsert, each value is checked against the supported-type and system-uuid filters and wrapped
 * as IX object data. A references extractor then builds a uuid graph, and its edges become
 * dependencies that the relationships service persists, either synchronously or as a future.
 * Preparation and persistence failures are merged into one result. On delete, empty dependency
 * records are persisted and impacted objects are appended to their sources' changelogs. Subclasses
 * supply the type, id, uuid, cached object and role map for their value type.
 */
package com.torneno.ix.analysis;

import com.appian.dl.core.base.Stopwatch;
import com.appian.dl.core.base.StopwatchImpl;
import com.appian.dl.core.concurrent.ListenableFutureWithLazyTransform;
import com.appian.dl.replicator.Persister;
import com.appian.dl.replicator.Source;
import com.appian.dl.replicator.TxnIdAndTypedRef;
import com.appian.dl.replicator.TxnIdAndValue;
import com.appian.dl.replicator.UpsertAsyncResponse;
import com.appian.dl.replicator.UpsertResponse;
import com.appian.dl.replicator.UpsertResult;
import com.appian.dl.replicator.stats.PersisterUpsertStats;
import com.appian.dl.repo.ErrorMetadata;
import com.appian.dl.repo.TypedRef;
import com.appian.dl.txn.TxnMetadata;
import com.torneno.common.persistence.changes.TxnBuilder;
import com.torneno.ix.Haul;
import com.torneno.ix.Type;
import com.torneno.ix.TypeIxTypeResolver;
import com.torneno.ix.analysis.index.IaType;
import com.torneno.ix.analysis.index.ObjectDependencies;
import com.torneno.ix.analysis.index.ObjectDependenciesPersistResult;
import com.torneno.ix.analysis.index.ObjectRelationshipsService;
import com.torneno.ix.analysis.index.TypedUuid;
import com.torneno.ix.data.ObjectData;
import com.torneno.ix.graph.Edge;
import com.torneno.ix.graph.Graph;
import com.torneno.ix.graph.Id;
import com.torneno.type.ExtendedDataTypeProvider;
import com.torneno.type.util.SystemUuidPredicateResolver;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Persister that runs Type-specific IX analysis to find and index object dependencies.
 * 
 * The analysis can be CPU intensive, especially with large objects with a lot of advanced analysis.
 */
public abstract class IaPersister<V, I, U> implements Persister<Long, V, I> {

  private static final Logger LOG = Logger.getLogger(IaPersister.class);

  /**
   * Supplies the relationships service and type provider, and is kept for its source lookup, which
   * the changelog writes and impact filtering need.
   */
  private IaPersisterContext ctx;

  protected final ObjectRelationshipsService rr;
  protected final ExtendedDataTypeProvider dtp;

  /**
   * Built once in the constructor and passed to every dependency edge, keeping a target unless
   * skipDependency rejects its type and uuid.
   */
  private Predicate<Id> includeDependency;

  public IaPersister(IaPersisterContext ctx) {
    // Throws NullPointerException if the context, its relationships service or its type provider
    // is null, so later calls use them unchecked.
    this.ctx = Preconditions.checkNotNull(ctx);
    this.rr = Preconditions.checkNotNull(ctx.ors);
    this.dtp = Preconditions.checkNotNull(ctx.dtp);

    includeDependency = new Predicate<Id>() {
      @Override
      public boolean apply(Id input) {
        return !skipDependency(input.getTypeId(), input.getUuid().toString());
      }
    };
  }

  protected IaType getIaType(Long dtId) {
    return IaType.valueOfId(dtId, dtp);
  }

  @SuppressWarnings("unchecked")
  protected <H extends Haul<I, U>> Type<H, I, U> getIxType(Long dtId) {
    // Unchecked cast: the resolver picks the IX type by data type id, and the caller's haul type
    // parameter is assumed to match it.
    return (Type<H, I, U>) TypeIxTypeResolver.getIxType(dtId);
  }

  /**
   * An object is skipped when the sink does not support its data type, or when its uuid is a
   * system uuid for that type.
   */
  private boolean skipObject(Long dtId, String uuid) {
    return !IaSink.isSupportedIaType(dtId) || isSystem(dtId, uuid);
  }

  /**
   * Targets whose type id has no IaType are always dropped. Otherwise a system target is dropped
   * only where persistSystemDependenciesOfType is false, so a system constant is dropped but a
   * system group is kept.
   */
  private boolean skipDependency(Long dtId, String uuid) {
    IaType type = IaType.valueOfIdOrNull(dtId, dtp);
    if (type == null) {
      return true;
    }

    return !persistSystemDependenciesOfType(type) && isSystem(dtId, uuid);
  }

  protected abstract Long getType(V value);

  protected abstract I getId(V value);

  protected abstract U getUuid(V value);

  /**
   * Object handed to IX for analysis; the group persisters return the value itself.
   */
  protected abstract Object getObjectForIxCache(V value);

  /**
   * Role map handed to IX with the object; null is allowed, as the group persisters return it.
   */
  protected abstract Object getRoleMapForIxCache(V value);

  private boolean isSystem(Long dtId, String uuid) {
    return isSystemUuid(dtId, dtp, uuid);
  }

  public static boolean isSystemUuid(Long dtId, ExtendedDataTypeProvider dtp, String uuid) {
    // Looks up the system-uuid predicate for the data type and tests the string uuid with it.
    return SystemUuidPredicateResolver.get(dtId, dtp).apply(uuid);
  }

  /**
   * Says per type whether dependencies on system objects are kept; an IaType with no case throws
   * IllegalArgumentException, so each new IaType value needs a case here.
   */
  private boolean persistSystemDependenciesOfType(IaType type) {
    switch (type) {
    case APPLICATION:
      return false;
    case DATA_STORE:
      return true;
    case DATA_TYPE:
      return false;
    case DOCUMENT:
      return true;
    case FOLDER:
      return true;
    case KNOWLEDGE_CENTER:
      return true;
    case COMMUNITY:
      return true;
    case RULE_FOLDER:
      return false;
    case CONSTANT:
      return false;
    case FREEFORM_RULE:
      return false;
    case QUERY_RULE:
      return false;
    case GROUP:
      return true;
    case GROUP_TYPE:
      return true;
    case PROCESS_MODEL:
      return true;
    case PROCESS_MODEL_FOLDER:
      return true;
    case TEMPO_FEED:
      return true;
    case RECORD_TYPE:
      return true;
    case TEMPO_REPORT:
      return true;
    case TASK_REPORT:
      return true;
    case WEB_API:
      return true;
    case SITE:
      return true;
    default:
      throw new IllegalArgumentException(type + " is not a valid " + IaType.class.getSimpleName() + ".");
    }
  }

  /**
   * Type ids that are not IaTypes are ignored, and the rest go to one service call that deletes
   * all dependency records of those types.
   */
  public void deleteDataOfType(Set<Long> typeIds, boolean makeChangesVisibleImmediately) {
    Set<IaType> iaTypes = Sets.newHashSet();
    for (Long typeId : typeIds) {
      if (IaType.isIaType(typeId, dtp)) {
        iaTypes.add(IaType.valueOfId(typeId, dtp));
      }
    }
    rr.deleteObjectDependencies(iaTypes);
  }

  /**
   * Deletion is expressed by persisting an empty dependency record for each ref. Impacts are
   * queued for reindexing before failures are checked, so they are queued even when some deletes
   * fail.
   */
  @Override
  public final void delete(List<TxnIdAndTypedRef<Long, I>> refs, boolean makeChangesVisibleImmediately) {
    int numRefs = refs.size();
    // A batch of more than one ref logs at INFO; a single ref logs at DEBUG, which keeps
    // per-object replication quiet.
    Level logLevel = numRefs > 1 ? Level.INFO : Level.DEBUG;
    if (LOG.isEnabledFor(logLevel)) {
      LOG.log(logLevel, "Deleting relationships for " + numRefs + " objects...");
    }

    Stopwatch swOverall = StopwatchImpl.createStarted();

    List<ObjectDependencies> odList = Lists.newArrayListWithExpectedSize(numRefs);
    ImmutableMap.Builder<TypedUuid, TxnIdAndTypedRef<Long, I>> tuToTxnIdAndTypedRefBuilder = ImmutableMap.builder();
    ImmutableSet.Builder<TypedUuid> objectsWhoseDependentsShouldBeReIndexed = ImmutableSet.builder();
    for (TxnIdAndTypedRef<Long, I> txnIdAndRef : refs) {
      TypedRef<Long, I> ref = txnIdAndRef.getTypedRef();
      String uuid = ref.getUuid();
      Long dtId = ref.getType();
      IaType iaType = getIaType(dtId);

      // No dependencies are added, so the record persisted for this uuid has none.
      ObjectDependencies dep = ObjectDependencies.builder(iaType, uuid, txnIdAndRef.getTxnId()).build();
      odList.add(dep);
      TypedUuid tu = new TypedUuid(iaType, uuid);
      tuToTxnIdAndTypedRefBuilder.put(tu, txnIdAndRef);
      // Constants, freeform rules, query rules and record types are excluded here, so their
      // dependents are not queued.
      if (shouldReIndexImpacts(tu)) {
        objectsWhoseDependentsShouldBeReIndexed.add(tu);
      }
    }

    if (LOG.isEnabledFor(logLevel)) {
      LOG.log(logLevel, "Persisting " + numRefs + " updates to index...");
    }
    ObjectDependenciesPersistResult result = rr.persist(odList, makeChangesVisibleImmediately);
    // Runs after persist, so impacts are looked up once the deletes are written.
    triggerReIndexingOfImpacts(objectsWhoseDependentsShouldBeReIndexed.build());

    // Any failed uuid fails the whole call with IllegalStateException, after the reindex trigger
    // has already run.
    if (!result.failed().isEmpty()) {
      throw new IllegalStateException("Errors trying to delete relationships: " + result);
    }

    swOverall.stop();
    if (LOG.isEnabledFor(logLevel)) {
      long timeMs = swOverall.elapsed(TimeUnit.MILLISECONDS);
      LOG.log(logLevel, "Finished deleting relationships for " + numRefs + " objects in " + timeMs + " ms");
    }

  }

  /**
   * Finds the impacts of deleted objects and adds them to the changelog to be reindexed.
   * <p>
   * Errors are logged and not thrown.
   * 
   * @param deletedObjects
   *          objects deleted from derived data store
   */
  private void triggerReIndexingOfImpacts(ImmutableSet<TypedUuid> deletedObjects) {
    // An empty set returns before the service is queried.
    if (deletedObjects.isEmpty()) {
      return;
    }

    // Catches Throwable, so a failure to find or queue impacts is only logged and never fails the
    // delete that called it.
    try {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Retrieving impacts for deleted objects: " + deletedObjects);
      }

      // Impacts are limited to the types the source lookup reports through getTypesStoredInK.
      Set<TypedUuid> impacts = rr.getUniqueImpactsFiltered(deletedObjects, ctx.sourceLookup.getTypesStoredInK());
      addToChangelog(impacts);
    } catch (Throwable t) {
      LOG.error("Error adding impacts of deleted objects to changelog: " + deletedObjects, t);
    }

  }

  private boolean shouldReIndexImpacts(TypedUuid deletedObject) {
    return !DONT_REINDEX_IMPACTS_ON_DELETE.contains(deletedObject.getType());
  }

  /**
   * Types whose deletion does not trigger reindexing of dependents: constant, freeform rule, query
   * rule and record type.
   */
  private final ImmutableSet<IaType> DONT_REINDEX_IMPACTS_ON_DELETE = ImmutableSet.<IaType> builder()
      .add(IaType.CONSTANT, IaType.FREEFORM_RULE, IaType.QUERY_RULE).add(IaType.RECORD_TYPE).build();

  /**
   * Groups the uuids by type. For each type it builds upsert transactions using the batch size of
   * that type's source, then appends them to that source. Each type present must have an entry in
   * the sources map.
   */
  private void addToChangelog(Set<TypedUuid> objects) {
    if (objects.isEmpty()) {
      return;
    }

    Map<IaType, Set<String>> uuidsByType = TypedUuid.getUuidsByType(objects);
    if (LOG.isDebugEnabled()) {
      LOG.debug("Appending to changelog: " + uuidsByType);
    }
    for (Map.Entry<IaType, Set<String>> e : uuidsByType.entrySet()) {
      IaType type = e.getKey();
      Set<String> uuids = e.getValue();
      Long dtId = type.getTypeId(dtp);
      Source source = ctx.sourceLookup.getSourcesByType().get(type);
      TxnBuilder txnBuilder = new TxnBuilder();
      txnBuilder.upsert(dtId, uuids, TxnBuilder.getBatchSize(source, dtId));
      List<TxnMetadata<Object, Object>> txns = txnBuilder.build();
      source.appendTxns(txns);
    }
  }

  /**
   * Prepare, persist, map results, then run afterUpsert. persistTimeSw measures only the
   * rr.persist call, and prepareTimeSw is timed inside upsertPrepare.
   */
  @Override
  public final UpsertResponse<Long, I> upsert(List<TxnIdAndValue<V>> values, boolean makeChangesVisibleImmediately) {
    logUpsertStart("sync", values);
    Stopwatch swOverall = StopwatchImpl.createStarted();
    PersisterUpsertStats.Builder puStatsBuilder = PersisterUpsertStats.builder();

    IaPersisterUpsertData<I> upsertData = upsertPrepare(values, puStatsBuilder);

    puStatsBuilder.persistTimeSw().start();
    ObjectDependenciesPersistResult odPersistResult = rr.persist(upsertData.getDependencies(),
        makeChangesVisibleImmediately);

    puStatsBuilder.persistTimeSw().stop();
    PersisterUpsertStats puStats = puStatsBuilder.build();

    UpsertResult<Long, I> upsertResult = toUpsertResult(upsertData, odPersistResult);
    UpsertResponse<Long, I> upsertResponse = UpsertResponse.response(puStats, upsertResult);

    // Runs after persistence and after the result is built, so queued groups never hold up the
    // response.
    afterUpsert(upsertData);

    swOverall.stop();
    logUpsertEnd("sync", values, puStats, swOverall);
    return upsertResponse;
  }

  /**
   * Same steps as upsert, but persistTimeSw covers only starting persistAsync, not its completion.
   * afterUpsert runs without waiting for the future, and the result is mapped when the future is
   * read.
   */
  public UpsertAsyncResponse<Long, I> upsertAsync(List<TxnIdAndValue<V>> values,
      boolean makeChangesVisibleImmediately) {
    logUpsertStart("async", values);
    Stopwatch swOverall = StopwatchImpl.createStarted();

    PersisterUpsertStats.Builder puStatsBuilder = PersisterUpsertStats.builder();

    final IaPersisterUpsertData<I> upsertData = upsertPrepare(values, puStatsBuilder);

    puStatsBuilder.persistTimeSw().start();
    final ListenableFuture<ObjectDependenciesPersistResult> odPersistResult = rr.persistAsync(
        upsertData.getDependencies(), makeChangesVisibleImmediately);
    puStatsBuilder.persistTimeSw().stop();

    PersisterUpsertStats puStats = puStatsBuilder.build();

    // The persist result is converted by toUpsertResult only when the future completes; an
    // ExecutionException is rethrown unchanged to whoever reads the future.
    ListenableFuture<UpsertResult<Long, I>> upsertResult = new ListenableFutureWithLazyTransform<ObjectDependenciesPersistResult, UpsertResult<Long, I>>() {
      @Override
      protected ListenableFuture<ObjectDependenciesPersistResult> delegate() {
        return odPersistResult;
      }

      @Override
      protected UpsertResult<Long, I> transform(ObjectDependenciesPersistResult result) {
        return toUpsertResult(upsertData, result);
      }

      @Override
      protected UpsertResult<Long, I> transformException(ExecutionException e) throws ExecutionException {
        throw e;
      }
    };

    UpsertAsyncResponse<Long, I> upsertResponse = UpsertAsyncResponse.response(puStats, upsertResult);

    afterUpsert(upsertData);

    swOverall.stop();
    logUpsertEnd("async", values, puStats, swOverall);
    return upsertResponse;
  }

  /**
   * Objects must be added before dependencies, since addUpsertDependencies returns early when no
   * objects were registered. numUpserts counts dependency records, not input values.
   */
  private <H extends Haul<I, U>> IaPersisterUpsertData<I> upsertPrepare(List<TxnIdAndValue<V>> values,
      PersisterUpsertStats.Builder puStatsBuilder) {

    puStatsBuilder.prepareTimeSw().start();
    IaPersisterUpsertData.Builder<I> udBuilder = IaPersisterUpsertData.builder(values.size());
    ReferencesExtractor.Builder reBuilder = ReferencesExtractor.builder();

    addUpsertObjects(values, udBuilder, reBuilder);
    addUpsertDependencies(udBuilder, reBuilder);

    IaPersisterUpsertData<I> upsertData = udBuilder.build();

    puStatsBuilder.incrementNumUpserts(upsertData.getDependencies().size());
    puStatsBuilder.prepareTimeSw().stop();
    return upsertData;
  }

  /**
   * Each value is handled in its own try block, so a value that throws is logged and left out of
   * both builders while the rest of the batch goes on.
   */
  private <H extends Haul<I, U>> void addUpsertObjects(List<TxnIdAndValue<V>> values,
      IaPersisterUpsertData.Builder<I> udBuilder, ReferencesExtractor.Builder reBuilder) {
    for (TxnIdAndValue<V> txnIdAndValue : values) {
      try {
        V value = txnIdAndValue.getValue();
        Long valueDtId = getType(value);
        U valueUuid = getUuid(value);
        // A null uuid throws here and is caught below like any other per-object error.
        String valueUuidStr = valueUuid.toString();
        if (skipObject(valueDtId, valueUuidStr)) {
          if (LOG.isDebugEnabled()) {
            LOG.debug("Skipping object: {type=" + valueDtId + ", uuid=" + valueUuidStr + "}");
          }
          continue;
        }

        IaType iaType = getIaType(valueDtId);
        TypedUuid tu = new TypedUuid(iaType, valueUuidStr);

        I valueId = getId(value);
        Type<H, I, U> ixType = getIxType(valueDtId);
        ObjectData<H, I, U, Object, Object> ixData = new ObjectData<H, I, U, Object, Object>(ixType, valueId,
            valueUuid, valueDtId, getObjectForIxCache(value), getRoleMapForIxCache(value));

        if (LOG.isDebugEnabled()) {
          LOG.debug("Object to be processed: {type=" + iaType + ", uuid=" + valueUuidStr + ", id=" + valueId + "}");
        }

        // The data builder keeps the txn id and typed ref for mapping results back; the extractor
        // builder gets the IX input.
        udBuilder.addObject(txnIdAndValue.getTxnId(), tu, valueDtId, valueId);
        reBuilder.add(ixData);
      } catch (Exception e) {
        LOG.error("Error processing object: " + txnIdAndValue, e);
      }
    }
  }

  /**
   * With no objects it returns without running IX. If extraction throws, every object is marked
   * failed. An edge that throws is logged and dropped on its own.
   */
  private void addUpsertDependencies(IaPersisterUpsertData.Builder<I> udBuilder, ReferencesExtractor.Builder reBuilder) {
    if (udBuilder.getObjects().isEmpty()) {
      return;
    }

    Graph uuidGraph;
    try {
      uuidGraph = extractReferences(udBuilder, reBuilder);
    } catch (Exception e) {
      LOG.error("Error extracting references", e);
      udBuilder.markAllAsFailed(e, false);
      return;
    }

    for (Edge uuidEdge : uuidGraph.getEdges()) {
      try {
        // includeDependency drops edges whose target is an unknown type or a filtered system
        // object.
        udBuilder.addDependency(uuidEdge, dtp, includeDependency);
      } catch (Exception e) {
        LOG.error("Error processing dependency: " + uuidEdge, e);
      }
    }

  }

  @VisibleForTesting
  protected Graph extractReferences(IaPersisterUpsertData.Builder<I> udBuilder, ReferencesExtractor.Builder reBuilder) {
    Stopwatch swIx = StopwatchImpl.createStarted();
    if (LOG.isDebugEnabled()) {
      LOG.debug("Running IX analysis...");
    }
    ReferencesExtractor refsExtractor = reBuilder.includeSelfReferences(false).build();
    refsExtractor.execute();
    if (!refsExtractor.getFailed().isEmpty() && LOG.isEnabledFor(Level.WARN)) {
      boolean includeStackTraces = LOG.isDebugEnabled();
      LOG.warn("IX could not compute all dependencies:\n" + refsExtractor.getFailedLogString(includeStackTraces));
    }

    Graph uuidGraph = refsExtractor.getGraph();
    swIx.stop();
    if (LOG.isDebugEnabled()) {
      LOG.debug("IX analysis took " + swIx.elapsedMs() + " ms. Graph has " + uuidGraph.getVertices().size()
          + " vertices and " + uuidGraph.getEdges().size() + " edges:\n" + uuidGraph.toStringMultiline());
    }
    return uuidGraph;
  }

  /**
   * Merges preparation and persistence failures, keyed back to each object's txn id and typed ref.
   * A uuid in both maps makes build() throw IllegalArgumentException, since Guava's builder
   * rejects duplicate keys.
   */
  private UpsertResult<Long, I> toUpsertResult(IaPersisterUpsertData<I> upsertData,
      ObjectDependenciesPersistResult odPersistResult) {
    ImmutableMap.Builder<TxnIdAndTypedRef<Long, I>, ErrorMetadata> failed = ImmutableMap.builder();

    for (Map.Entry<TypedUuid, ErrorMetadata> e : upsertData.failed().entrySet()) {
      TxnIdAndTypedRef<Long, I> txnIdAndTypedRef = upsertData.getTxnIdAndTypedRef(e.getKey());
      failed.put(txnIdAndTypedRef, e.getValue());
    }

    for (Map.Entry<TypedUuid, ErrorMetadata> e : odPersistResult.failed().entrySet()) {
      TxnIdAndTypedRef<Long, I> txnIdAndTypedRef = upsertData.getTxnIdAndTypedRef(e.getKey());
      failed.put(txnIdAndTypedRef, e.getValue());
    }

    // Skipped counts from both stages are summed, while the successful count comes only from
    // persistence.
    int numSkipped = upsertData.numSkipped() + odPersistResult.numSkipped();
    return UpsertResult.result(numSkipped, odPersistResult.numSuccessful(), failed.build());
  }

  /**
   * When non-designer groups are not indexed, the app-associated groups collected during
   * preparation are filtered by filterForAbsent, and the result is appended to the changelog.
   */
  private void afterUpsert(IaPersisterUpsertData<I> upsertData) {
    if (!indexNonDesignerGroupsForIA()) {
      addToChangelog(ctx.ors.filterForAbsent(upsertData.getAppAssociatedGroups()));
    }
  }

  /**
   * Reads the shared strategy flag on each call, so a change applies to the next upsert.
   */
  private static boolean indexNonDesignerGroupsForIA() {
    return GroupsIndexingStrategyHandler.INSTANCE.shouldIndexNonDesignerObjects();
  }

  private void logUpsertStart(String upsertType, List<TxnIdAndValue<V>> values) {
    int numValues = values.size();
    Level logLevel = numValues > 1 ? Level.INFO : Level.DEBUG;
    if (LOG.isEnabledFor(logLevel)) {
      LOG.log(logLevel, "Start " + upsertType + " upsert of " + numValues
          + " objects into index (some objects may be skipped)...");
    }
  }

  private void logUpsertEnd(String upsertType, List<TxnIdAndValue<V>> values, PersisterUpsertStats puStats, Stopwatch sw) {
    int numValues = values.size();
    Level logLevel = numValues > 1 ? Level.INFO : Level.DEBUG;
    if (LOG.isEnabledFor(logLevel)) {
      long timeMs = sw.elapsed(TimeUnit.MILLISECONDS);
      // The count logged is the number of dependency records, which can differ from the input size
      // logged at start because skipped objects are left out.
      LOG.log(logLevel, new StringBuilder()
          .append("Finished ").append(upsertType).append(" upsert of ")
          .append(puStats.getNumUpserts())
          .append(" objects into index in ").append(timeMs).append(" ms")
          .append(" (prepareMs=").append(puStats.getPrepareTimeMs())
          .append(", persistMs=").append(puStats.getPersistTimeMs())
          .append(")")
          .toString());
    }
  }

}
