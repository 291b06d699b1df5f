/* Stand-in for the server platform (not part of ix): a folder of process models. A folder has its parent's type (0 at the top). */
package com.torneno.suiteapi.process;

import com.torneno.ix.binding.BreadcrumbText;
import com.torneno.ix.refs.ForeignKey;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlTransient;

public class ProcessModelFolder implements Serializable {
  private Long id;
  private String uuid;
  private String name;
  private Long parentFolderId;
  private String parentFolderUuid;
  private int type;

  @XmlTransient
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

  @XmlTransient
  @ForeignKey(type = "processModelFolder", uuidField = "parentFolderUuid", nullable = true, breadcrumb = BreadcrumbText.pmFolder)
  public Long getParentFolderId() {
    return parentFolderId;
  }

  public void setParentFolderId(Long parentFolderId) {
    this.parentFolderId = parentFolderId;
  }

  public String getParentFolderUuid() {
    return parentFolderUuid;
  }

  public void setParentFolderUuid(String parentFolderUuid) {
    this.parentFolderUuid = parentFolderUuid;
  }

  public int getType() {
    return type;
  }

  public void setType(int type) {
    this.type = type;
  }

  @Override
  public String toString() {
    return "ProcessModelFolder[id=" + id + ", uuid=" + uuid + ", name=" + name + ", parentFolderId=" + parentFolderId + "]";
  }
}
