/* Stand-in for the server platform (not part of ix): the definition of a query rule, as the ix packages carry it. */
package com.torneno.rules.query;

import com.torneno.ix.binding.BreadcrumbText;
import com.torneno.ix.refs.ForeignKey;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlType;

@XmlType(propOrder = {"id", "uuid", "name", "description", "parent", "parentUuid"})
public class Query implements Serializable {
  private Long id;
  private String uuid;
  private String name;
  private String description;
  private Long parent;
  private String parentUuid;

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

  /** The rules folder of the query rule. */
  @ForeignKey(type = "content", uuidField = "parentUuid", nullable = true, breadcrumb = BreadcrumbText.SKIP)
  public Long getParent() {
    return parent;
  }

  public void setParent(Long parent) {
    this.parent = parent;
  }

  public String getParentUuid() {
    return parentUuid;
  }

  public void setParentUuid(String parentUuid) {
    this.parentUuid = parentUuid;
  }
}
