/* Stand-in for the server platform (not part of ix): who created and who last changed a row, and when. */
package com.torneno.rdbms.hb;

import java.io.Serializable;
import java.sql.Timestamp;

public class AuditInfo implements Serializable {
  private final String createdBy;
  private final Timestamp createdTs;
  private final String updatedBy;
  private final Timestamp updatedTs;

  public AuditInfo(String createdBy, Timestamp createdTs, String updatedBy, Timestamp updatedTs) {
    this.createdBy = createdBy;
    this.createdTs = createdTs;
    this.updatedBy = updatedBy;
    this.updatedTs = updatedTs;
  }

  /** The same creation, changed now by the user. */
  AuditInfo updated(String user) {
    return new AuditInfo(createdBy, createdTs, user, new Timestamp(System.currentTimeMillis()));
  }

  static AuditInfo created(String user) {
    Timestamp now = new Timestamp(System.currentTimeMillis());
    return new AuditInfo(user, now, user, now);
  }

  @Override
  public String toString() {
    return "created by " + createdBy + " at " + createdTs + ", updated by " + updatedBy + " at " + updatedTs;
  }
}
