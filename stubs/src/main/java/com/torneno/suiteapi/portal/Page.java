/* Stand-in for the server platform (not part of ix): a portal page: a URL page (type 1) or a layout of portlets in
 * zones. State 1 is a draft, 2 published. */
package com.torneno.suiteapi.portal;

import com.torneno.ix.binding.BreadcrumbText;
import com.torneno.ix.refs.HasForeignKeys;
import com.torneno.ix.xml.adapters.PagePortletsAdapter;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlType
public class Page implements Serializable {
  public static final int STATE_DRAFT = 1;
  public static final int STATE_PUBLISHED = 2;

  private Long id;
  private String uuid;
  private String name;
  private String description;
  private int type;
  private String url;
  private int state = STATE_DRAFT;
  private String template;
  private int zoneCount;
  private Long categoryId;
  private Portlet[][] portlets = new Portlet[0][];
  private PageRoleMap roleMap;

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

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public int getType() {
    return type;
  }

  public void setType(int type) {
    this.type = type;
  }

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public int getState() {
    return state;
  }

  public void setState(int state) {
    this.state = state;
  }

  public String getTemplate() {
    return template;
  }

  public void setTemplate(String template) {
    this.template = template;
  }

  public int getZoneCount() {
    return zoneCount;
  }

  public void setZoneCount(int zoneCount) {
    this.zoneCount = zoneCount;
  }

  public Long getCategoryId() {
    return categoryId;
  }

  public void setCategoryId(Long categoryId) {
    this.categoryId = categoryId;
  }

  /** The portlets of each zone, in order. */
  @XmlJavaTypeAdapter(PagePortletsAdapter.class)
  @HasForeignKeys(breadcrumb = BreadcrumbText.SKIP)
  public Portlet[][] getPortlets() {
    return portlets;
  }

  public void setPortlets(Portlet[][] portlets) {
    this.portlets = portlets;
  }

  @XmlTransient
  public PageRoleMap getRoleMap() {
    return roleMap;
  }

  public void setRoleMap(PageRoleMap roleMap) {
    this.roleMap = roleMap;
  }

  @Override
  public String toString() {
    return "Page[" + id + ", " + uuid + ", " + name + "]";
  }
}
