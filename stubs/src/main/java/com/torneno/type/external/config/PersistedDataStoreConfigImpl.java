/* Stand-in for the server platform (not part of ix): the data store configuration bean (JAXB-marshalled in ix packages). */
package com.torneno.type.external.config;

import com.torneno.ix.binding.BreadcrumbText;
import com.torneno.ix.refs.HasForeignKeys;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;

public class PersistedDataStoreConfigImpl implements PersistedDataStoreConfig, Serializable {
  private Long id;
  private String uuid;
  private String name;
  private String description;
  private boolean draft;
  private boolean autoUpdateSchema;
  private boolean adaptingExplicitSqlNames;
  private List<PersistedEntity> entities = new ArrayList<>();

  @Override
  public Long getId() {
    return id;
  }

  @Override
  public void setId(Long id) {
    this.id = id;
  }

  @Override
  public String getUuid() {
    return uuid;
  }

  @Override
  public void setUuid(String uuid) {
    this.uuid = uuid;
  }

  @Override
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

  @Override
  public boolean isDraft() {
    return draft;
  }

  @Override
  public void setDraft(boolean draft) {
    this.draft = draft;
  }

  @Override
  public boolean isAutoUpdateSchema() {
    return autoUpdateSchema;
  }

  public void setAutoUpdateSchema(boolean autoUpdateSchema) {
    this.autoUpdateSchema = autoUpdateSchema;
  }

  public boolean isAdaptingExplicitSqlNames() {
    return adaptingExplicitSqlNames;
  }

  @Override
  public void setAdaptingExplicitSqlNames(boolean adaptingExplicitSqlNames) {
    this.adaptingExplicitSqlNames = adaptingExplicitSqlNames;
  }

  @Override
  @HasForeignKeys(breadcrumb = BreadcrumbText.SKIP)
  @XmlElement(name = "entity")
  public List<PersistedEntity> getEntities() {
    return entities;
  }

  public void setEntities(List<PersistedEntity> entities) {
    this.entities = entities;
  }

  @Override
  public String toString() {
    return "DataStore[id=" + id + ", uuid=" + uuid + ", name=" + name + (draft ? ", draft" : "") + "]";
  }
}
