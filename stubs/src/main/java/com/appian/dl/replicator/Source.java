/* Stand-in for the server platform (not part of ix): a system of record: its loaders and its transaction log. */
package com.appian.dl.replicator;

import com.appian.dl.txn.TxnIdOutOfTrackedRangeException;
import com.appian.dl.txn.TxnMetadata;

import java.util.List;

public interface Source {
  String getKey();

  List<Loader<Object, Object, Object>> getLoaders();

  int getTxnsBatchSize();

  long getMaxTxnId();

  int getMaxStoredTxns();

  List<TxnMetadata<Object, Object>> getTxns(long sinceTxnId, int numTxns) throws TxnIdOutOfTrackedRangeException;

  boolean supportsAppend();

  void appendTxns(List<TxnMetadata<Object, Object>> txns);
}
