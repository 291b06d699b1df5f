/* Stand-in for the server platform (not part of ix): a group type and the attributes its groups carry. */
package com.torneno.suiteapi.personalization;

import com.torneno.ix.binding.BreadcrumbText;
import com.torneno.ix.refs.HasForeignKeys;
import com.torneno.ix.xml.adapters.GroupAttributeAdapter;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlType
public class GroupType implements Serializable {
  private Long id;
  private String uuid;
  private String groupTypeName;
  private String description;
  private String creator;
  private Attribute[] attributes = new Attribute[0];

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

  public String getGroupTypeName() {
    return groupTypeName;
  }

  public void setGroupTypeName(String groupTypeName) {
    this.groupTypeName = groupTypeName;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getCreator() {
    return creator;
  }

  public void setCreator(String creator) {
    this.creator = creator;
  }

  /** The attributes with their default values. */
  @XmlElement(name = "attribute")
  @XmlJavaTypeAdapter(GroupAttributeAdapter.class)
  @HasForeignKeys(breadcrumb = BreadcrumbText.SKIP)
  public Attribute[] getAttributes() {
    return attributes;
  }

  public void setAttributes(Attribute[] attributes) {
    this.attributes = attributes;
  }

  @Override
  public String toString() {
    return "GroupType[" + id + ", " + uuid + ", " + groupTypeName + "]";
  }
}
