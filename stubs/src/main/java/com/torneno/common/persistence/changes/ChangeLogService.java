/* Stand-in for the server platform (not part of ix): the change log of a K engine (collaboration, process design or
 * personalization): the transactions that changed its objects. */
package com.torneno.common.persistence.changes;

import com.appian.dl.txn.TxnTracker;

public interface ChangeLogService extends TxnTracker {
}
