/* Stand-in for the server platform (not part of ix): a group. Its parent group and group type are held by id with
 * the uuid beside them for a package; the home page id is a private field (read by reflection, bound at field level). */
package com.torneno.suiteapi.personalization;

import com.torneno.ix.binding.BreadcrumbText;
import com.torneno.ix.refs.ForeignKey;
import com.torneno.ix.refs.HasForeignKeys;
import com.torneno.ix.xml.adapters.GroupAttributeAdapter;
import com.torneno.ix.xml.adapters.GroupMemberPolicyAdapter;
import com.torneno.ix.xml.adapters.GroupSecurityMapAdapter;
import com.torneno.ix.xml.adapters.GroupViewingPolicyAdapter;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlType
public class Group implements Serializable {
  public static final Long NULL_PARENT_ID = -1L;
  public static final Long MEMBERPOLICY_AUTOMATIC = 0L;
  public static final Long MEMBERPOLICY_CLOSED = 1L;
  public static final Long MEMBERPOLICY_EXCLUSIVE = 2L;
  public static final Long SECURITYMAP_PUBLIC = 0L;
  public static final Long SECURITYMAP_TEAM = 1L;
  public static final Long SECURITYMAP_PERSONAL = 2L;
  public static final Long VIEWINGPOLICY_HIGH = 0L;
  public static final Long VIEWINGPOLICY_LOW = 1L;

  private Long id;
  private String uuid;
  private String groupName;
  private String description;
  private Long parentId;
  private String parentUuid;
  private Long groupTypeId;
  private String groupTypeUuid;
  private String creator;
  private Long memberPolicy = MEMBERPOLICY_CLOSED;
  private Long securityMap = SECURITYMAP_PUBLIC;
  private Long viewingPolicy = VIEWINGPOLICY_LOW;
  private Attribute[] attributes = new Attribute[0];
  @XmlElement
  @ForeignKey(type = "page", uuidField = "homePageUuid", nullable = true, breadcrumb = BreadcrumbText.page)
  private Long homePageId;
  @XmlElement
  private String homePageUuid;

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

  public String getGroupName() {
    return groupName;
  }

  public void setGroupName(String groupName) {
    this.groupName = groupName;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  @ForeignKey(type = "group", uuidField = "parentUuid", nullable = true, breadcrumb = BreadcrumbText.SKIP)
  public Long getParentId() {
    return parentId;
  }

  public void setParentId(Long parentId) {
    this.parentId = parentId;
  }

  public String getParentUuid() {
    return parentUuid;
  }

  public void setParentUuid(String parentUuid) {
    this.parentUuid = parentUuid;
  }

  @ForeignKey(type = "groupType", uuidField = "groupTypeUuid", nullable = false, breadcrumb = BreadcrumbText.SKIP)
  public Long getGroupTypeId() {
    return groupTypeId;
  }

  public void setGroupTypeId(Long groupTypeId) {
    this.groupTypeId = groupTypeId;
  }

  public String getGroupTypeUuid() {
    return groupTypeUuid;
  }

  public void setGroupTypeUuid(String groupTypeUuid) {
    this.groupTypeUuid = groupTypeUuid;
  }

  public String getCreator() {
    return creator;
  }

  public void setCreator(String creator) {
    this.creator = creator;
  }

  @XmlJavaTypeAdapter(GroupMemberPolicyAdapter.class)
  public Long getMemberPolicy() {
    return memberPolicy;
  }

  public void setMemberPolicy(Long memberPolicy) {
    this.memberPolicy = memberPolicy;
  }

  @XmlJavaTypeAdapter(GroupSecurityMapAdapter.class)
  public Long getSecurityMap() {
    return securityMap;
  }

  public void setSecurityMap(Long securityMap) {
    this.securityMap = securityMap;
  }

  @XmlJavaTypeAdapter(GroupViewingPolicyAdapter.class)
  public Long getViewingPolicy() {
    return viewingPolicy;
  }

  public void setViewingPolicy(Long viewingPolicy) {
    this.viewingPolicy = viewingPolicy;
  }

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
    return "Group[" + id + ", " + uuid + ", " + groupName + "]";
  }
}
