/* Stand-in for the server platform (not part of ix): reads and appends a K change log as a transaction tracker. */
package com.torneno.common.persistence.changes;

import com.appian.dl.repo.TypedRef;
import com.appian.dl.repo.TypedRefImpl;
import com.appian.dl.txn.TxnIdOutOfTrackedRangeException;
import com.appian.dl.txn.TxnMetadata;
import com.appian.dl.txn.TxnTracker;
import com.google.common.base.Function;
import com.torneno.kougar.mapper.returns.KTxnMetadata;
import com.torneno.kougar.mapper.returns.KTxnOp;
import com.torneno.kougar.mapper.returns.KTypedRef;

import java.util.ArrayList;
import java.util.List;

public class ChangeLogServiceToTxnTrackerAdapter implements TxnTracker {
  /** A K transaction as upserted and deleted references (by type and uuid). */
  public static final Function<KTxnMetadata, TxnMetadata<Object, Object>> asTxnMetadata = md -> {
    List<TypedRef<Object, Object>> upserts = new ArrayList<>();
    List<TypedRef<Object, Object>> deletes = new ArrayList<>();
    for (KTxnOp op : md.getOps()) {
      for (KTypedRef ref : op.getRefs()) {
        (op.getOp() == KTxnOp.KTxnOpType.DELETE ? deletes : upserts)
            .add(new TypedRefImpl<Object, Object>(ref.getType(), null, ref.getUuid()));
      }
    }
    return new TxnMetadata<>(md.getId(), md.getTs(), upserts, deletes);
  };

  private final ChangeLogService changeLog;

  public ChangeLogServiceToTxnTrackerAdapter(ChangeLogService changeLog) {
    this.changeLog = changeLog;
  }

  @Override
  public long getMaxTxnId() {
    return changeLog.getMaxTxnId();
  }

  @Override
  public int getMaxStoredTxns() {
    return changeLog.getMaxStoredTxns();
  }

  @Override
  public List<TxnMetadata<Object, Object>> getTxns(long afterTxnId, int numTxns)
      throws TxnIdOutOfTrackedRangeException {
    return changeLog.getTxns(afterTxnId, numTxns);
  }

  @Override
  public boolean supportsAppend() {
    return changeLog.supportsAppend();
  }

  @Override
  public void appendTxns(List<TxnMetadata<Object, Object>> txns) {
    changeLog.appendTxns(txns);
  }
}
