/* Stand-in for the server platform (not part of ix): the K engine's conversion of a call's return value, where the engine
 * tells the tracked-changes listeners what the call changed. The K engine is not rebuilt: a stand-in K service calls
 * trackChange after it created, changed or deleted an object; transaction ids rise. The engines' change logs record the
 * transaction first (in the engine it is logged as part of the transaction), then the listeners are told. */
package com.torneno.kougar.mapper.returns;

import com.google.common.collect.ImmutableList;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public final class ReturnConversionMap {
  private static final Collection<KTrackedChangesListener> CHANGE_LOGS = new CopyOnWriteArrayList<>();
  private static final Collection<KTrackedChangesListener> LISTENERS = new CopyOnWriteArrayList<>();
  private static final AtomicLong LAST_TXN_ID = new AtomicLong();

  private ReturnConversionMap() {
  }

  public static Collection<KTrackedChangesListener> getTrackedChangesListeners() {
    return LISTENERS;
  }

  /** The K engines' change logs, which record each transaction before the listeners are told of it. */
  public static Collection<KTrackedChangesListener> getChangeLogs() {
    return CHANGE_LOGS;
  }

  /** Tells the listeners of a transaction that upserted or deleted the object of the type id and uuid; returns the value. */
  public static <T> T trackChange(KTxnOp.KTxnOpType op, Long type, String uuid, T returnValue) {
    KTxnOp txnOp = new KTxnOp(op, ImmutableList.of(new KTypedRef(type, uuid)));
    KTxnMetadata[] txns = {
        new KTxnMetadata(nextTxnId(), new Timestamp(System.currentTimeMillis()), ImmutableList.of(txnOp))};
    for (KTrackedChangesListener log : CHANGE_LOGS) {
      log.onTrackedChange(txns, returnValue);
    }
    for (KTrackedChangesListener listener : LISTENERS) {
      listener.onTrackedChange(txns, returnValue);
    }
    return returnValue;
  }

  /** The id of the next K transaction. */
  public static long nextTxnId() {
    return LAST_TXN_ID.incrementAndGet();
  }
}
