/* Stand-in for the server platform (not part of ix): a row whose creation and last change are stamped. */
package com.torneno.rdbms.hb;

public interface Audited {
  AuditInfo getAuditInfo();

  void setAuditInfo(AuditInfo auditInfo);
}
