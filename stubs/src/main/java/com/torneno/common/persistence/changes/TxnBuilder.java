/* Stand-in for the server platform (not part of ix): builds upsert transactions to append to a log (so that the
 * objects are replicated again). */
package com.torneno.common.persistence.changes;

import com.appian.dl.replicator.Loader;
import com.appian.dl.replicator.Replicators;
import com.appian.dl.replicator.Source;
import com.appian.dl.replicator.TxnIdAndTypedRef;
import com.appian.dl.repo.ErrorMetadata;
import com.appian.dl.repo.TypedRef;
import com.appian.dl.repo.TypedRefImpl;
import com.appian.dl.txn.TxnMetadata;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TxnBuilder {
  private static final int DEFAULT_BATCH_SIZE = 1000;

  private final List<TxnMetadata<Object, Object>> txns = new ArrayList<>();

  /** Upserts of the objects, at most batchSize a transaction. */
  public void upsert(Long typeId, Set<String> uuids, int batchSize) {
    List<TypedRef<Object, Object>> refs = new ArrayList<>();
    for (String uuid : uuids) {
      refs.add(new TypedRefImpl<Object, Object>(typeId, null, uuid));
    }
    add(refs, batchSize);
  }

  /** Upserts of the failed objects whose error is retryable, per type at most maxNumRefsPerTxn(type) a transaction. */
  public void upsertRetryable(Map<TxnIdAndTypedRef<Object, Object>, ErrorMetadata> failed,
      Function<Long, Integer> maxNumRefsPerTxn) {
    Map<Object, List<TypedRef<Object, Object>>> byType = new LinkedHashMap<>();
    for (Map.Entry<TxnIdAndTypedRef<Object, Object>, ErrorMetadata> e : failed.entrySet()) {
      if (e.getValue().isRetryable()) {
        TypedRef<Object, Object> ref = e.getKey().getTypedRef();
        byType.computeIfAbsent(ref.getType(), t -> new ArrayList<>()).add(ref);
      }
    }
    for (Map.Entry<Object, List<TypedRef<Object, Object>>> e : byType.entrySet()) {
      add(e.getValue(), maxNumRefsPerTxn.apply((Long) e.getKey()));
    }
  }

  private void add(List<TypedRef<Object, Object>> refs, int batchSize) {
    Timestamp now = new Timestamp(System.currentTimeMillis());
    for (List<TypedRef<Object, Object>> part : Lists.partition(refs, Math.max(1, batchSize))) {
      txns.add(new TxnMetadata<Object, Object>(0, now, part, ImmutableList.<TypedRef<Object, Object>>of()));
    }
  }

  /** The transactions; their ids are given when they are appended to a log. */
  public List<TxnMetadata<Object, Object>> build() {
    return ImmutableList.copyOf(txns);
  }

  /** The loading batch size of the source's loader for the type. */
  public static int getBatchSize(Source source, Long typeId) {
    Optional<Loader<Object, Object, Object>> loader = Replicators.getLoaderForType(source, typeId);
    return loader.isPresent() ? loader.get().getLoadingBatchSize() : DEFAULT_BATCH_SIZE;
  }

  public static class MaxNumRefsPerTxnFunction implements Function<Long, Integer> {
    private final Source source;

    public MaxNumRefsPerTxnFunction(Source source) {
      this.source = source;
    }

    @Override
    public Integer apply(Long typeId) {
      return getBatchSize(source, typeId);
    }
  }
}
