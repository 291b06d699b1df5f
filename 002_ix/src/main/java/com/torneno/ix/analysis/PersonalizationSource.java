/*
 * Replication source for personalization changes: the personalization change-log service, adapted
 * into a transaction tracker, goes with the given loaders to the shared source base, and
 * transactions are read 1000 at a time.
 */
package com.torneno.ix.analysis;

import com.appian.dl.replicator.Loader;
import com.appian.dl.replicator.Source;
import com.appian.dl.txn.TxnTracker;
import com.torneno.common.persistence.changes.ChangeLogService;
import com.torneno.common.persistence.changes.ChangeLogServiceToTxnTrackerAdapter;
import com.torneno.core.services.Services;
import com.google.common.base.Throwables;

import java.util.List;

public class PersonalizationSource extends AbstractSource implements Source {
  static final int TXNS_BATCH_SIZE = 1000;

  public PersonalizationSource(List<Loader<Object, Object, Object>> loaders) {
    super("k-personalization", getTxnTracker(), loaders);
  }

  /**
   * Static because it runs inside the super(...) argument list, before the instance exists; any
   * failure comes back out unchecked.
   */
  private static TxnTracker getTxnTracker() {
    try {
      return new ChangeLogServiceToTxnTrackerAdapter((ChangeLogService) Services.CHANGE_LOG.getPersonalization());
    } catch (Exception e) {
      throw Throwables.propagate(e);
    }
  }

  @Override
  public int getTxnsBatchSize() {
    return TXNS_BATCH_SIZE;
  }
}
