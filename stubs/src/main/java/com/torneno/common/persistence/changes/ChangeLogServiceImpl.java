/* Stand-in for the server platform (not part of ix): a K change log kept in memory. The K engines are not rebuilt:
 * the log listens to the K tracked changes (ReturnConversionMap) that the stand-in services report and logs each
 * transaction, keeping its id while ids rise. */
package com.torneno.common.persistence.changes;

import com.appian.dl.txn.TxnTrackerImpl;
import com.torneno.kougar.mapper.returns.KTrackedChangesListener;
import com.torneno.kougar.mapper.returns.KTxnMetadata;
import com.torneno.kougar.mapper.returns.ReturnConversionMap;

public class ChangeLogServiceImpl extends TxnTrackerImpl implements ChangeLogService, KTrackedChangesListener {
  private static final int MAX_STORED_TXNS = 100000;

  public ChangeLogServiceImpl() {
    super(MAX_STORED_TXNS);
    ReturnConversionMap.getTrackedChangesListeners().add(this);
  }

  @Override
  public void onTrackedChange(KTxnMetadata[] kTxnMds, Object returnValue) {
    for (KTxnMetadata md : kTxnMds) {
      append(ChangeLogServiceToTxnTrackerAdapter.asTxnMetadata.apply(md));
    }
  }
}
