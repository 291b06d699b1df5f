/* Stand-in for the server platform (not part of ix): told of each committed RDBMS transaction, on the committing thread. */
package com.torneno.rdbms.hb.track;

public interface RdbmsTrackedChangesListener {
  void onTrackedChange(RdbmsTxnMetadata txn);
}
