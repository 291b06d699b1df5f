/* Stand-in for the server platform (not part of ix): a page of a site, showing one UI object (a report, a process model or a
 * record type), referenced by uuid. */
package com.torneno.sites;

import com.torneno.ix.binding.BreadcrumbText;
import com.torneno.ix.data.binders.datatype.RefBinder;
import com.torneno.ix.refs.ComplexForeignKey;
import com.torneno.ix.refs.ForeignKeyCustomBinder;
import com.torneno.type.refs.Ref;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.namespace.QName;

public class SitePage implements Serializable {
  private Long id;
  private Ref<Long, String> uiObject;
  private QName objectTypeQname;
  private String staticName;
  private String visibilityExpr;
  private String iconId;

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  @XmlElement(type = Object.class)
  @ComplexForeignKey(nullable = true, breadcrumb = BreadcrumbText.page)
  @ForeignKeyCustomBinder(binder = RefBinder.class)
  public Ref<Long, String> getUiObject() {
    return uiObject;
  }

  public void setUiObject(Ref<Long, String> uiObject) {
    this.uiObject = uiObject;
  }

  @XmlTransient
  public String getObjectUuid() {
    return uiObject == null ? null : uiObject.getUuid();
  }

  public QName getObjectTypeQname() {
    return objectTypeQname;
  }

  public void setObjectTypeQname(QName objectTypeQname) {
    this.objectTypeQname = objectTypeQname;
  }

  public String getStaticName() {
    return staticName;
  }

  public void setStaticName(String staticName) {
    this.staticName = staticName;
  }

  public String getVisibilityExpr() {
    return visibilityExpr;
  }

  public void setVisibilityExpr(String visibilityExpr) {
    this.visibilityExpr = visibilityExpr;
  }

  public String getIconId() {
    return iconId;
  }

  public void setIconId(String iconId) {
    this.iconId = iconId;
  }
}
