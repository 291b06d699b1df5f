/* Stand-in for the server platform (not part of ix): the K engine's conversion of a call's return value, where the engine
 * tells the tracked-changes listeners (among them the K change logs) what the call changed. The K engine is not rebuilt:
 * a stand-in K service calls trackChange after it created, changed or deleted an object; transaction ids rise. */
package com.torneno.kougar.mapper.returns;

import com.google.common.collect.ImmutableList;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public final class ReturnConversionMap {
  private static final Collection<KTrackedChangesListener> LISTENERS = new CopyOnWriteArrayList<>();
  private static final AtomicLong LAST_TXN_ID = new AtomicLong();

  private ReturnConversionMap() {
  }

  public static Collection<KTrackedChangesListener> getTrackedChangesListeners() {
    return LISTENERS;
  }

  /** Tells the listeners of a transaction that upserted or deleted the object of the type id and uuid; returns the value. */
  public static <T> T trackChange(KTxnOp.KTxnOpType op, Long type, String uuid, T returnValue) {
    KTxnOp txnOp = new KTxnOp(op, ImmutableList.of(new KTypedRef(type, uuid)));
    KTxnMetadata[] txns = {
        new KTxnMetadata(LAST_TXN_ID.incrementAndGet(), new Timestamp(System.currentTimeMillis()), ImmutableList.of(txnOp))};
    for (KTrackedChangesListener listener : LISTENERS) {
      listener.onTrackedChange(txns, returnValue);
    }
    return returnValue;
  }
}
