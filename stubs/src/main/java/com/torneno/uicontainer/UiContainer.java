/* Stand-in for the server platform (not part of ix): a UI container, i.e. a Tempo report or a task report, with its role map
 * and the record type whose records it shows (if any). */
package com.torneno.uicontainer;

import com.torneno.ix.binding.BreadcrumbText;
import com.torneno.ix.data.binders.datatype.MutableRefBinder;
import com.torneno.ix.refs.ComplexForeignKey;
import com.torneno.ix.refs.ForeignKeyCustomBinder;
import com.torneno.rdbms.hb.AuditInfo;
import com.torneno.rdbms.hb.Audited;
import com.torneno.rdbms.hb.SecuredEntity;
import com.torneno.security.acl.RoleMap;
import com.torneno.type.refs.RecordTypeRefImpl;

import javax.xml.bind.annotation.XmlTransient;
import javax.xml.namespace.QName;

public class UiContainer implements SecuredEntity, Audited {
  /** The type of Tempo reports (task reports are TaskReport.QNAME). */
  public static final QName QNAME = new QName("http://www.appian.com/ae/types/2009", "TempoReport");

  private Long id;
  private String uuid;
  private String name;
  private boolean taskReport;
  private RecordTypeRefImpl recordType;
  private RoleMap roleMap;
  private AuditInfo auditInfo;

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public String getUuid() {
    return uuid;
  }

  public void setUuid(String uuid) {
    this.uuid = uuid;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public boolean isTaskReport() {
    return taskReport;
  }

  public void setTaskReport(boolean taskReport) {
    this.taskReport = taskReport;
  }

  @ComplexForeignKey(nullable = true, breadcrumb = BreadcrumbText.reportData)
  @ForeignKeyCustomBinder(binder = MutableRefBinder.class)
  public RecordTypeRefImpl getRecordType() {
    return recordType;
  }

  public void setRecordType(RecordTypeRefImpl recordType) {
    this.recordType = recordType;
  }

  @Override
  @XmlTransient
  public RoleMap getRoleMap() {
    return roleMap;
  }

  @Override
  public void setRoleMap(RoleMap roleMap) {
    this.roleMap = roleMap;
  }

  @Override
  @XmlTransient
  public AuditInfo getAuditInfo() {
    return auditInfo;
  }

  @Override
  public void setAuditInfo(AuditInfo auditInfo) {
    this.auditInfo = auditInfo;
  }

  @Override
  public String toString() {
    return (taskReport ? "TaskReport" : "TempoReport") + "[id=" + id + ", uuid=" + uuid + ", name=" + name + "]";
  }
}
