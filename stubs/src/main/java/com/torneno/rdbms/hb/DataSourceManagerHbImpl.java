/* Stand-in for the server platform (not part of ix): the manager of the primary data source. No database and no Hibernate:
 * what is left is its change tracking (see ChangeTrackingListener). */
package com.torneno.rdbms.hb;

import com.torneno.rdbms.hb.track.ChangeTrackingListener;

public class DataSourceManagerHbImpl {
  private final ChangeTrackingListener changeTrackingListener = new ChangeTrackingListener();

  public ChangeTrackingListener getChangeTrackingListener() {
    return changeTrackingListener;
  }
}
