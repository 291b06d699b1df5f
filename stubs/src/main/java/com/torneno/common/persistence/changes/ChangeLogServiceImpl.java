/* Stand-in for the server platform (not part of ix): the change log of one K engine, kept in memory. The K engines are
 * not rebuilt: the log is told of the K transactions (ReturnConversionMap) that the stand-in services report and logs
 * each transaction's changes to the objects of its engine's types, keeping the transaction's id. Transactions appended
 * (re-index requests) are K transactions too: they take the next K transaction ids. */
package com.torneno.common.persistence.changes;

import com.appian.dl.repo.TypedRef;
import com.appian.dl.txn.TxnMetadata;
import com.appian.dl.txn.TxnTrackerImpl;
import com.google.common.collect.ImmutableSet;
import com.torneno.kougar.mapper.returns.KTrackedChangesListener;
import com.torneno.kougar.mapper.returns.KTxnMetadata;
import com.torneno.kougar.mapper.returns.ReturnConversionMap;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class ChangeLogServiceImpl extends TxnTrackerImpl implements ChangeLogService, KTrackedChangesListener,
    AutoCloseable {
  private static final int MAX_STORED_TXNS = 100000;

  private final Set<Long> engineTypes;

  /** @param engineTypes the datatype ids of the objects its engine keeps */
  public ChangeLogServiceImpl(Set<Long> engineTypes) {
    super(MAX_STORED_TXNS);
    this.engineTypes = ImmutableSet.copyOf(engineTypes);
    ReturnConversionMap.getChangeLogs().add(this);
  }

  @Override
  public void onTrackedChange(KTxnMetadata[] kTxnMds, Object returnValue) {
    for (KTxnMetadata md : kTxnMds) {
      TxnMetadata<Object, Object> txn = ChangeLogServiceToTxnTrackerAdapter.asTxnMetadata.apply(md);
      List<TypedRef<Object, Object>> upserts = ofEngine(txn.getUpserts());
      List<TypedRef<Object, Object>> deletes = ofEngine(txn.getDeletes());
      if (!upserts.isEmpty() || !deletes.isEmpty()) {
        append(new TxnMetadata<>(txn.getId(), txn.getTs(), upserts, deletes));
      }
    }
  }

  @Override
  public synchronized void appendTxns(List<TxnMetadata<Object, Object>> toAppend) {
    for (TxnMetadata<Object, Object> t : toAppend) {
      append(t.withId(ReturnConversionMap.nextTxnId()));
    }
  }

  /** The host stops: the log no longer listens. */
  @Override
  public void close() {
    ReturnConversionMap.getChangeLogs().remove(this);
  }

  private List<TypedRef<Object, Object>> ofEngine(List<TypedRef<Object, Object>> refs) {
    return refs.stream().filter(ref -> engineTypes.contains(ref.getType())).collect(Collectors.toList());
  }
}
