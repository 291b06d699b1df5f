/* Stand-in for the server platform (not part of ix): the design of a record type: its source (an entity of a data store),
 * its default filters (value expressions, which may call rules), its detail views, fields with facets and related
 * actions. */
package com.torneno.record.domain;

import com.torneno.common.query.Filter;
import com.torneno.ix.binding.BreadcrumbText;
import com.torneno.ix.data.binders.FilterListBinder;
import com.torneno.ix.refs.ComplexForeignKey;
import com.torneno.ix.refs.ForeignKeyCustomBinder;
import com.torneno.ix.refs.HasForeignKeys;
import com.torneno.rdbms.hb.AuditInfo;
import com.torneno.rdbms.hb.Audited;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.external.config.DataStoreEntityRef;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

public class RecordTypeTemplate implements Audited, Serializable {
  private Long id;
  private String uuid;
  private String name;
  private DataStoreEntityRef sourceEntity;
  private List<Filter<TypedValue>> defaultFilters = new ArrayList<>();
  private List<DetailViewCfg> detailViewCfgs = new ArrayList<>();
  private List<FieldCfg> fieldCfgs = new ArrayList<>();
  private List<RelatedActionCfg> relatedActionCfgs = new ArrayList<>();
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

  /** The data store entity the records come from ("<dataStoreId>:<entityUuid>"). */
  @HasForeignKeys(breadcrumb = BreadcrumbText.SKIP)
  public DataStoreEntityRef getSourceEntity() {
    return sourceEntity;
  }

  public void setSourceEntity(DataStoreEntityRef sourceEntity) {
    this.sourceEntity = sourceEntity;
  }

  @XmlElement(name = "defaultFilter")
  @ComplexForeignKey(nullable = true, breadcrumb = BreadcrumbText.SKIP)
  @ForeignKeyCustomBinder(binder = FilterListBinder.class)
  public List<Filter<TypedValue>> getDefaultFilters() {
    return defaultFilters;
  }

  public void setDefaultFilters(List<Filter<TypedValue>> defaultFilters) {
    this.defaultFilters = defaultFilters;
  }

  @XmlElement(name = "detailViewCfg")
  public List<DetailViewCfg> getDetailViewCfgs() {
    return detailViewCfgs;
  }

  public void setDetailViewCfgs(List<DetailViewCfg> detailViewCfgs) {
    this.detailViewCfgs = detailViewCfgs;
  }

  @XmlElement(name = "fieldCfg")
  public List<FieldCfg> getFieldCfgs() {
    return fieldCfgs;
  }

  public void setFieldCfgs(List<FieldCfg> fieldCfgs) {
    this.fieldCfgs = fieldCfgs;
  }

  @XmlElement(name = "relatedActionCfg")
  public List<RelatedActionCfg> getRelatedActionCfgs() {
    return relatedActionCfgs;
  }

  public void setRelatedActionCfgs(List<RelatedActionCfg> relatedActionCfgs) {
    this.relatedActionCfgs = relatedActionCfgs;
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
    return getClass().getSimpleName() + "[id=" + id + ", uuid=" + uuid + ", name=" + name + "]";
  }
}
