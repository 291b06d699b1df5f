/* Stand-in for the server platform (not part of ix): the RDBMS txn metadata log of the primary data source, read (and appended
 * to) as a data-layer transaction tracker. */
package com.torneno.rdbms.hb.track;

import com.appian.dl.txn.TxnMetadata;
import com.appian.dl.txn.TxnTracker;
import com.google.common.base.Function;

public interface RdbmsTxnMetadataService extends TxnTracker {
  Function<RdbmsTxnMetadata, TxnMetadata<Object, Object>> asTxnMetadata();
}
