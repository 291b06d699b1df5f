/* Stand-in for the server platform (not part of ix): a site: its pages, its favicon and logo documents, and its role map. */
package com.torneno.sites;

import com.torneno.ix.binding.BreadcrumbText;
import com.torneno.ix.data.binders.datatype.DocumentRefBinder;
import com.torneno.ix.refs.ComplexForeignKey;
import com.torneno.ix.refs.ForeignKeyCustomBinder;
import com.torneno.ix.refs.HasForeignKeys;
import com.torneno.rdbms.hb.AuditInfo;
import com.torneno.rdbms.hb.Audited;
import com.torneno.rdbms.hb.SecuredEntity;
import com.torneno.security.acl.RoleMap;
import com.torneno.type.refs.Ref;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

public class SiteTemplate implements SecuredEntity, Audited {
  private Long id;
  private String uuid;
  private String name;
  private List<SitePage> pages = new ArrayList<>();
  private Ref faviconRef;
  private Ref logoRef;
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

  @XmlElement(name = "page")
  @HasForeignKeys(breadcrumb = BreadcrumbText.page)
  public List<SitePage> getPages() {
    return pages;
  }

  public void setPages(List<SitePage> pages) {
    this.pages = pages;
  }

  @XmlElement(type = Object.class)
  @ComplexForeignKey(nullable = true, breadcrumb = BreadcrumbText.SKIP)
  @ForeignKeyCustomBinder(binder = DocumentRefBinder.class)
  public Ref getFaviconRef() {
    return faviconRef;
  }

  public void setFaviconRef(Ref faviconRef) {
    this.faviconRef = faviconRef;
  }

  @XmlElement(type = Object.class)
  @ComplexForeignKey(nullable = true, breadcrumb = BreadcrumbText.SKIP)
  @ForeignKeyCustomBinder(binder = DocumentRefBinder.class)
  public Ref getLogoRef() {
    return logoRef;
  }

  public void setLogoRef(Ref logoRef) {
    this.logoRef = logoRef;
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
    return "SiteTemplate[id=" + id + ", uuid=" + uuid + ", name=" + name + ", " + pages.size() + " pages]";
  }
}
