/* Stand-in for the server platform (not part of ix): the manager of the primary data source. No database and no Hibernate:
 * what is left is its change tracking (see ChangeTrackingListener). */
package com.torneno.rdbms.hb;

import com.torneno.rdbms.hb.track.ChangeTrackingListener;
import com.torneno.rdbms.hb.track.RdbmsTrackedChangesListener;

public class DataSourceManagerHbImpl {
  private final ChangeTrackingListener changeTrackingListener = new ChangeTrackingListener();

  public ChangeTrackingListener getChangeTrackingListener() {
    return changeTrackingListener;
  }

  /** The legacy form of adding a tracked-changes listener. */
  public void registerTrackedChangesListener(RdbmsTrackedChangesListener listener) {
    changeTrackingListener.getTrackedChangesListeners().add(listener);
  }
}
