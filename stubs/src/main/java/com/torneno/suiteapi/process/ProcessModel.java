/* Stand-in for the server platform (not part of ix): one version of a process model with its process variables, nodes,
 * notes and attachments. Its security comes from the process design service and is not part of the model's XML. */
package com.torneno.suiteapi.process;

import com.torneno.ix.binding.BreadcrumbText;
import com.torneno.ix.refs.HasForeignKeys;
import com.torneno.ix.xml.adapters.NamedTypedValueAdapter;
import com.torneno.suiteapi.common.LocaleString;
import com.torneno.suiteapi.common.Security;
import com.torneno.suiteapi.type.NamedTypedValue;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement(name = "processModel")
public class ProcessModel implements Serializable {
  /** The version status of a published version. */
  public static final int VERSION_STATUS_PUBLISHED = 2;
  /** The version status of a saved, unpublished version. */
  public static final int VERSION_STATUS_DRAFT = 0;

  private Long id;
  private String uuid;
  private LocaleString name;
  private Long folderId;
  private int versionStatus;
  private String creatorUsername;
  private String lastModifiedUsername;
  private String ownerUsername;
  private Security security;
  private Security defaultProcessSecurity;
  private NamedTypedValue[] variables = {};
  private Note[] notes;
  private Attachment[] attachments = {};
  private ProcessNode[] processNodes = {};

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

  @XmlTransient
  public LocaleString getName() {
    return name;
  }

  public void setName(LocaleString name) {
    this.name = name;
  }

  /** The name in the model's XML. */
  @XmlElement(name = "name")
  String getNameText() {
    return name == null ? null : name.get(null);
  }

  void setNameText(String text) {
    name = text == null ? null : new LocaleString(text);
  }

  @XmlTransient
  public Long getFolderId() {
    return folderId;
  }

  public void setFolderId(Long folderId) {
    this.folderId = folderId;
  }

  public int getVersionStatus() {
    return versionStatus;
  }

  public void setVersionStatus(int versionStatus) {
    this.versionStatus = versionStatus;
  }

  public String getCreatorUsername() {
    return creatorUsername;
  }

  public void setCreatorUsername(String creatorUsername) {
    this.creatorUsername = creatorUsername;
  }

  public String getLastModifiedUsername() {
    return lastModifiedUsername;
  }

  public void setLastModifiedUsername(String lastModifiedUsername) {
    this.lastModifiedUsername = lastModifiedUsername;
  }

  public String getOwnerUsername() {
    return ownerUsername;
  }

  public void setOwnerUsername(String ownerUsername) {
    this.ownerUsername = ownerUsername;
  }

  @XmlTransient
  public Security getSecurity() {
    return security;
  }

  public void setSecurity(Security security) {
    this.security = security;
  }

  @XmlTransient
  public Security getDefaultProcessSecurity() {
    return defaultProcessSecurity;
  }

  public void setDefaultProcessSecurity(Security defaultProcessSecurity) {
    this.defaultProcessSecurity = defaultProcessSecurity;
  }

  /** The process variables, each a named typed value. */
  @XmlElementWrapper(name = "variables")
  @XmlAnyElement
  @XmlJavaTypeAdapter(NamedTypedValueAdapter.class)
  @HasForeignKeys(breadcrumb = BreadcrumbText.SKIP)
  public NamedTypedValue[] getVariables() {
    return variables;
  }

  public void setVariables(NamedTypedValue[] variables) {
    this.variables = variables;
  }

  public Note[] getNotes() {
    return notes;
  }

  public void setNotes(Note[] notes) {
    this.notes = notes;
  }

  @HasForeignKeys(breadcrumb = BreadcrumbText.SKIP)
  public Attachment[] getAttachments() {
    return attachments;
  }

  public void setAttachments(Attachment[] attachments) {
    this.attachments = attachments;
  }

  @HasForeignKeys(breadcrumb = BreadcrumbText.SKIP)
  public ProcessNode[] getProcessNodes() {
    return processNodes;
  }

  public void setProcessNodes(ProcessNode[] processNodes) {
    this.processNodes = processNodes;
  }

  @Override
  public String toString() {
    return "ProcessModel[id=" + id + ", uuid=" + uuid + ", name=" + name + ", versionStatus=" + versionStatus + "]";
  }
}
