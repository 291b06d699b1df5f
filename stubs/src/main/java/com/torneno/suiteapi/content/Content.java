/* Stand-in for the server platform (not part of ix): the base of every content object (one version of it). The parent
 * folder and the forum are references that the ix hauls bind by uuid. */
package com.torneno.suiteapi.content;

import com.torneno.ix.binding.BreadcrumbText;
import com.torneno.ix.refs.ForeignKey;
import com.torneno.ix.xml.adapters.ContentVisibilityAdapter;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

public class Content implements ContentConstants, Serializable {
  private Long id;
  private String uuid;
  private String name;
  private String description;
  private Long parent;
  private String parentUuid;
  private Long forum;
  private String forumUuid;
  private Integer visibility = 0;
  private int security;
  private Integer type;
  private Integer subtype;
  private HashMap<String, Object> attributes = new HashMap<>();
  private Long originalContentId;
  private Long currentContentId;
  private Timestamp updatedTimestamp;

  public Content() {
  }

  protected Content(int type, int subtype) {
    this.type = type;
    this.subtype = subtype;
  }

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

  @ForeignKey(type = "forum", uuidField = "forumUuid", nullable = true, breadcrumb = BreadcrumbText.SKIP)
  public Long getForum() {
    return forum;
  }

  public void setForum(Long forum) {
    this.forum = forum;
  }

  public String getForumUuid() {
    return forumUuid;
  }

  public void setForumUuid(String forumUuid) {
    this.forumUuid = forumUuid;
  }

  /** The visibility bits (hierarchy, searchable, system ...), in an ix package one element each. */
  @XmlJavaTypeAdapter(ContentVisibilityAdapter.class)
  public Integer getVisibility() {
    return visibility;
  }

  public void setVisibility(Integer visibility) {
    this.visibility = visibility;
  }

  /** The security bits. */
  public int getSecurity() {
    return security;
  }

  /** Sets the given security bits (the others are kept). */
  public void setSecurity(int bits) {
    security |= bits;
  }

  /** Clears the given security bits. */
  public void removeSecurity(int bits) {
    security &= ~bits;
  }

  /** The content type code (ContentConstants.TYPE_*). */
  @XmlTransient
  public Integer getType() {
    return type;
  }

  public void setType(Integer type) {
    this.type = type;
  }

  @XmlTransient
  public Integer getSubtype() {
    return subtype;
  }

  public void setSubtype(Integer subtype) {
    this.subtype = subtype;
  }

  /** Type-specific values (a rule's definition ...), by name. */
  public Map<String, Object> getAttributes() {
    return attributes;
  }

  public void setAttributes(Map<String, Object> attributes) {
    this.attributes = attributes == null ? new HashMap<>() : new HashMap<>(attributes);
  }

  /** The id of the first version of this content. */
  @XmlTransient
  public Long getOriginalContentId() {
    return originalContentId;
  }

  void setOriginalContentId(Long originalContentId) {
    this.originalContentId = originalContentId;
  }

  /** The id of the latest version of this content. */
  protected Long getLatestVersionId() {
    return currentContentId;
  }

  void setLatestVersionId(Long currentContentId) {
    this.currentContentId = currentContentId;
  }

  @XmlTransient
  public Timestamp getUpdatedTimestamp() {
    return updatedTimestamp;
  }

  public void setUpdatedTimestamp(Timestamp updatedTimestamp) {
    this.updatedTimestamp = updatedTimestamp;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "[id=" + id + ", uuid=" + uuid + ", name=" + name + "]";
  }
}
