/*
 * Base for replication sources: it holds a key and a list of loaders, and forwards every
 * transaction-tracking call (max id, stored count, fetching since an id, append support and
 * appending) unchanged to one TxnTracker. The constructor rejects a null key, tracker or loader
 * list; subclasses provide the rest of the Source contract.
 */
package com.torneno.ix.analysis;

import com.appian.dl.replicator.Loader;
import com.appian.dl.replicator.Source;
import com.appian.dl.txn.TxnIdOutOfTrackedRangeException;
import com.appian.dl.txn.TxnMetadata;
import com.appian.dl.txn.TxnTracker;
import com.google.common.base.Preconditions;

import java.util.List;

public abstract class AbstractSource implements Source {

  private final String key;

  private final TxnTracker tt;

  private final List<Loader<Object, Object, Object>> loaders;

  protected AbstractSource(final String key, final TxnTracker tt, final List<Loader<Object, Object, Object>> loaders) {
    this.key = Preconditions.checkNotNull(key);
    this.tt = Preconditions.checkNotNull(tt);
    this.loaders = Preconditions.checkNotNull(loaders);
  }

  @Override
  public String getKey() {
    return key;
  }

  public List<Loader<Object, Object, Object>> getLoaders() {
    // Returns the same list reference passed to the constructor, so changes made by a caller are
    // visible here.
    return loaders;
  }

  public long getMaxTxnId() {
    return tt.getMaxTxnId();
  }

  @Override
  public int getMaxStoredTxns() {
    return tt.getMaxStoredTxns();
  }

  /**
   * Any TxnIdOutOfTrackedRangeException from the tracker reaches the caller unchanged.
   */
  public List<TxnMetadata<Object, Object>> getTxns(final long sinceTxnId, final int numTxns) throws TxnIdOutOfTrackedRangeException {
    return tt.getTxns(sinceTxnId, numTxns);
  }

  @Override
  public boolean supportsAppend() {
    return tt.supportsAppend();
  }

  @Override
  public void appendTxns(final List<TxnMetadata<Object, Object>> txns) {
    this.tt.appendTxns((txns));
  }
}
