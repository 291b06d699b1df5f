/*
 * Replication source for relational database changes: it hands the given transaction metadata
 * service and loaders to the shared source base, and transactions are read 1000 at a time.
 */
package com.torneno.ix.analysis;

import com.appian.dl.replicator.Loader;
import com.appian.dl.replicator.Source;
import com.torneno.rdbms.hb.track.RdbmsTxnMetadataService;

import java.util.List;

public class RdbmsSource extends AbstractSource implements Source {
  private static final int TXNS_BATCH_SIZE = 1000;


  public RdbmsSource(RdbmsTxnMetadataService rdbmsTxnMetadataService, List<Loader<Object, Object, Object>> loaders) {
    super("rdbms-primary", rdbmsTxnMetadataService, loaders);
  }

  @Override
  public int getTxnsBatchSize() {
    return TXNS_BATCH_SIZE;
  }
}
