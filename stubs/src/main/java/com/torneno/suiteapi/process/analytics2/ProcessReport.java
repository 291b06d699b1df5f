/* Stand-in for the server platform (not part of ix): a process report (the contents of an .arf document): the objects it
 * reports on and its columns and drill paths, whose expressions the ix binders bind. */
package com.torneno.suiteapi.process.analytics2;

import com.torneno.ix.binding.BreadcrumbText;
import com.torneno.ix.refs.HasForeignKeys;
import com.torneno.suiteapi.common.LocalObject;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "appian-report-file")
@XmlType(propOrder = {"name", "description", "contexts", "columns", "drillPaths"})
public class ProcessReport implements Serializable {
  private String name;
  private String description;
  private LocalObject[] contexts;
  private Column[] columns;
  private DrillPath[] drillPaths;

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

  /** The objects (process models, groups ...) the report is about. */
  @XmlElement(name = "context")
  @HasForeignKeys(breadcrumb = BreadcrumbText.SKIP)
  public LocalObject[] getContexts() {
    return contexts;
  }

  public void setContexts(LocalObject[] contexts) {
    this.contexts = contexts;
  }

  @XmlElement(name = "column")
  @HasForeignKeys(breadcrumb = BreadcrumbText.SKIP)
  public Column[] getColumns() {
    return columns;
  }

  public void setColumns(Column[] columns) {
    this.columns = columns;
  }

  @XmlElement(name = "drillPath")
  @HasForeignKeys(breadcrumb = BreadcrumbText.SKIP)
  public DrillPath[] getDrillPaths() {
    return drillPaths;
  }

  public void setDrillPaths(DrillPath[] drillPaths) {
    this.drillPaths = drillPaths;
  }
}
