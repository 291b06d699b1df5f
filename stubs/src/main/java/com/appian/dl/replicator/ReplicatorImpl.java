/* Stand-in for the server platform (not part of ix): replicates each source into each sink. With no state for the
 * source in the sink it bulk loads every loader's objects; otherwise it replays the source's transactions after the
 * last replicated one (upserts are loaded and upserted, deletes deleted). The state is saved in the sink: the last
 * replicated transaction, and the time the run started as the time the sink is up to date as of. A run that fails
 * (a result handler throws) is logged; the next run goes on after the last transaction replicated (a failed bulk load
 * starts again). */
package com.appian.dl.replicator;

import com.appian.dl.core.base.Stopwatch;
import com.appian.dl.core.base.StopwatchImpl;
import com.appian.dl.replicator.stats.ReplicationStats;
import com.appian.dl.replicator.stats.ReplicationStats.Action;
import com.appian.dl.repo.BulkOpResultSummary;
import com.appian.dl.repo.TypedRef;
import com.appian.dl.txn.TxnIdOutOfTrackedRangeException;
import com.appian.dl.txn.TxnMetadata;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class ReplicatorImpl implements Replicator {
  private static final Logger LOG = Logger.getLogger(ReplicatorImpl.class);
  private final ImmutableList<Source> sources;
  private final ImmutableList<Sink> sinks;
  private final String serverId;
  private final long breakLockMs;
  private final boolean makeChangesVisibleImmediately;
  private final UpsertResultHandler<Object, Object> bulkLoadHandler;
  private final UpsertResultHandler<Object, Object> incrementalUpdateHandler;

  public ReplicatorImpl(Iterable<Source> sources, Iterable<Sink> sinks, String serverId, long breakLockMs,
      boolean makeChangesVisibleImmediately, UpsertResultHandler<Object, Object> bulkLoadHandler,
      UpsertResultHandler<Object, Object> incrementalUpdateHandler) {
    this.sources = ImmutableList.copyOf(sources);
    this.sinks = ImmutableList.copyOf(sinks);
    this.serverId = serverId;
    this.breakLockMs = breakLockMs;
    this.makeChangesVisibleImmediately = makeChangesVisibleImmediately;
    this.bulkLoadHandler = bulkLoadHandler;
    this.incrementalUpdateHandler = incrementalUpdateHandler;
  }

  @Override
  public Iterable<Source> getSources() {
    return sources;
  }

  @Override
  public Iterable<Sink> getSinks() {
    return sinks;
  }

  @Override
  public ReplicationResult replicate() {
    String replicationId = UUID.randomUUID().toString();
    Map<String, ReplicationStats> stats = new LinkedHashMap<>();
    for (Sink sink : sinks) {
      for (Source src : sources) {
        stats.put(src.getKey() + "->" + sink.getKey(), replicate(replicationId, src, sink));
      }
    }
    return new ReplicationResult(serverId, replicationId, stats);
  }

  private ReplicationStats replicate(String replicationId, Source src, Sink sink) {
    Stopwatch sw = StopwatchImpl.createStarted();
    ReplicationState rs;
    try {
      rs = sink.lockForReplication(src.getKey(), serverId, breakLockMs);
    } catch (ReplicationInProgressException e) {
      return new ReplicationStats(src.getKey(), sink.getKey(), Optional.<Action>absent(), 0, 0, 0);
    }
    Run run = new Run(replicationId, src, sink, rs);
    Timestamp asOf = new Timestamp(System.currentTimeMillis());
    try {
      Optional<Action> action;
      if (rs.getLastTxnId() == null) {
        action = Optional.of(run.bulkLoad());
      } else {
        try {
          action = run.incrementalUpdate();
        } catch (TxnIdOutOfTrackedRangeException e) {
          action = Optional.of(run.bulkLoad());
        }
      }
      rs.setUpToDateAsOf(asOf);
      return new ReplicationStats(src.getKey(), sink.getKey(), action, run.numUpserts, run.numDeletes,
          sw.elapsed(TimeUnit.MILLISECONDS));
    } catch (RuntimeException e) {
      LOG.error("Replication of " + src.getKey() + " into " + sink.getKey() + " failed; it is retried on the next run", e);
      return new ReplicationStats(src.getKey(), sink.getKey(), Optional.<Action>absent(), run.numUpserts, run.numDeletes,
          sw.elapsed(TimeUnit.MILLISECONDS));
    } finally {
      sink.unlockForReplication(rs);
    }
  }

  /** One replication of a source into a sink. */
  private final class Run {
    private final String replicationId;
    private final Source src;
    private final Sink sink;
    private final ReplicationState rs;
    private int numUpserts;
    private int numDeletes;

    Run(String replicationId, Source src, Sink sink, ReplicationState rs) {
      this.replicationId = replicationId;
      this.src = src;
      this.sink = sink;
      this.rs = rs;
    }

    Action bulkLoad() {
      long maxTxnId = src.getMaxTxnId();
      UpsertResult<Object, Object> overall = UpsertResult.result(0, 0, BulkOpResultSummary.emptyFailed());
      for (Loader<Object, Object, Object> loader : src.getLoaders()) {
        Iterator<Object> it = loader.getAll();
        while (it.hasNext()) {
          List<Object> batch = new ArrayList<>();
          while (it.hasNext() && batch.size() < loader.getLoadingBatchSize()) {
            batch.add(it.next());
          }
          overall = overall.plus(upsert(loader, batch, maxTxnId, bulkLoadHandler));
          sink.replicationHeartbeat(rs);
        }
      }
      bulkLoadHandler.handleOverallResult(replicationId, src, sink, overall);
      rs.setLastTxnId(maxTxnId);
      return Action.BULK_LOAD;
    }

    Optional<Action> incrementalUpdate() throws TxnIdOutOfTrackedRangeException {
      UpsertResult<Object, Object> overall = UpsertResult.result(0, 0, BulkOpResultSummary.emptyFailed());
      boolean replayed = false;
      List<TxnMetadata<Object, Object>> txns;
      do {
        txns = src.getTxns(rs.getLastTxnId(), src.getTxnsBatchSize());
        for (TxnMetadata<Object, Object> txn : txns) {
          overall = overall.plus(replay(txn));
          rs.setLastTxnId(txn.getId());
          sink.replicationHeartbeat(rs);
          replayed = true;
        }
      } while (txns.size() >= src.getTxnsBatchSize());
      incrementalUpdateHandler.handleOverallResult(replicationId, src, sink, overall);
      return replayed ? Optional.of(Action.INCREMENTAL_UPDATE) : Optional.<Action>absent();
    }

    private UpsertResult<Object, Object> replay(TxnMetadata<Object, Object> txn) {
      UpsertResult<Object, Object> result = UpsertResult.result(0, 0, BulkOpResultSummary.emptyFailed());
      Map<Loader<Object, Object, Object>, Set<TypedRef<Object, Object>>> toLoad = new LinkedHashMap<>();
      for (TypedRef<Object, Object> ref : txn.getUpserts()) {
        Optional<Loader<Object, Object, Object>> loader = Replicators.getLoaderForType(src, ref.getType());
        if (loader.isPresent()) {
          toLoad.computeIfAbsent(loader.get(), l -> new LinkedHashSet<>()).add(ref);
        }
      }
      for (Map.Entry<Loader<Object, Object, Object>, Set<TypedRef<Object, Object>>> e : toLoad.entrySet()) {
        List<Object> values = Lists.newArrayList(e.getKey().get(e.getValue()));
        result = result.plus(upsert(e.getKey(), values, txn.getId(), incrementalUpdateHandler));
      }
      Map<Persister<Object, Object, Object>, List<TxnIdAndTypedRef<Object, Object>>> toDelete = new LinkedHashMap<>();
      for (TypedRef<Object, Object> ref : txn.getDeletes()) {
        for (Persister<Object, Object, Object> p : Replicators.getPersistersForType(sink, ref.getType())) {
          toDelete.computeIfAbsent(p, x -> new ArrayList<>()).add(new TxnIdAndTypedRef<>(txn.getId(), ref));
        }
      }
      for (Map.Entry<Persister<Object, Object, Object>, List<TxnIdAndTypedRef<Object, Object>>> e : toDelete.entrySet()) {
        e.getKey().delete(e.getValue(), makeChangesVisibleImmediately);
        numDeletes += e.getValue().size();
      }
      return result;
    }

    /** Upserts the values through every persister that supports their type. */
    private UpsertResult<Object, Object> upsert(Loader<Object, Object, Object> loader, List<Object> values, long txnId,
        UpsertResultHandler<Object, Object> handler) {
      Map<Persister<Object, Object, Object>, List<TxnIdAndValue<Object>>> byPersister = new LinkedHashMap<>();
      for (Object v : values) {
        Object type = loader.getTypedRef(v).getType();
        for (Persister<Object, Object, Object> p : Replicators.getPersistersForType(sink, type)) {
          byPersister.computeIfAbsent(p, x -> new ArrayList<>()).add(new TxnIdAndValue<>(txnId, v));
        }
      }
      UpsertResult<Object, Object> result = UpsertResult.result(0, 0, BulkOpResultSummary.emptyFailed());
      for (Map.Entry<Persister<Object, Object, Object>, List<TxnIdAndValue<Object>>> e : byPersister.entrySet()) {
        UpsertResponse<Object, Object> response = e.getKey().upsert(e.getValue(), makeChangesVisibleImmediately);
        numUpserts += response.getStats().getNumUpserts();
        handler.handleIndividualResult(replicationId, src, sink, response.getResult());
        result = result.plus(response.getResult());
      }
      return result;
    }
  }
}
