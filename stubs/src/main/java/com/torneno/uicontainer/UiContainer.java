/* Stand-in for the server platform (not part of ix): a UI container, i.e. a Tempo report or a task report, with its role map. */
package com.torneno.uicontainer;

import com.torneno.rdbms.hb.AuditInfo;
import com.torneno.rdbms.hb.Audited;
import com.torneno.rdbms.hb.SecuredEntity;
import com.torneno.security.acl.RoleMap;

import javax.xml.bind.annotation.XmlTransient;
import javax.xml.namespace.QName;

public class UiContainer implements SecuredEntity, Audited {
  /** The type of Tempo reports (task reports are TaskReport.QNAME). */
  public static final QName QNAME = new QName("http://www.appian.com/ae/types/2009", "TempoReport");

  private Long id;
  private String uuid;
  private String name;
  private boolean taskReport;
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
