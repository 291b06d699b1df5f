/*
 * Carries one discussion forum and its role map through export and import as XML. On export,
 * populate reads both from the discussion metadata service by id. On import, create or update
 * writes the forum under the package UUID and then applies the role map. Both dereference the
 * forum field, so it must be set first.
 */
package com.torneno.ix.data;

import com.torneno.ix.ExportDriver;
import com.torneno.ix.Haul;
import com.torneno.ix.ImportDriver;
import com.torneno.ix.binding.BreadcrumbText;
import com.torneno.ix.refs.HasForeignKeys;
import com.torneno.ix.xml.adapters.RoleMapAdapter;
import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceManager;
import com.torneno.suiteapi.common.LocaleString;
import com.torneno.suiteapi.common.RoleMap;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.forums.DiscussionMetadataCoreService;
import com.torneno.suiteapi.forums.Forum;
import com.torneno.suiteapi.forums.ForumsRoleMap;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

@XmlRootElement
@XmlType(propOrder = {"forum", "roleMap"})
public class ForumHaul extends Haul<Long, String>{

  private Forum forum;
  private ForumsRoleMap roleMap;
  
  @Override
  @XmlTransient
  public LocaleString getName() {
    // Null when no forum is set; marked transient so the name is derived from the forum rather
    // than written to XML.
    return forum == null ? null : new LocaleString(forum.getName());
  }

  @XmlElement
  public Forum getForum() {
    return forum;
  }
  
  public void setForum(Forum forum) {
    this.forum = forum;
  }
  
  // Serialized through RoleMapAdapter and flagged as carrying foreign keys under the roleMap
  // breadcrumb.
  @XmlElement
  @XmlJavaTypeAdapter(RoleMapAdapter.class)
  @HasForeignKeys(breadcrumb=BreadcrumbText.roleMap)
  public RoleMap getRoleMap() {
    return roleMap;
  }

  public void setRoleMap(RoleMap roleMap) {
    if (roleMap == null) {
      this.roleMap = null;
    } else {
      // Any RoleMap, such as one produced by the XML adapter, is converted into a ForumsRoleMap
      // for the forum service calls; null clears it.
      this.roleMap = new ForumsRoleMap(roleMap);
    }
  }
  
  @Override
  protected void populate(ServiceManager manager, ServiceContext sc, Long id,
      String uuid, ExportDriver driver) throws AppianException {
    DiscussionMetadataCoreService dmcs = ServiceLocator.getDiscussionMetadataCoreService(sc);
    forum = dmcs.getForum(id);
    roleMap = dmcs.getRoleMapForForum(id);
  }

  @Override
  protected Long create(ServiceManager manager, ServiceContext sc, String uuid,
      ImportDriver driver) throws AppianException {
    DiscussionMetadataCoreService dmcs = ServiceLocator.getDiscussionMetadataCoreService(sc);
    // Stamps the package UUID on the forum before creation so the new forum carries it.
    forum.setUuid(uuid);
    Long forumId = dmcs.createForum(forum);
    if (roleMap != null) {
      dmcs.setRoleMapForForum(forumId, roleMap);
    } else {
      // With no packaged role map, the role map the new forum was created with is read back. The
      // importing user's identity is removed from its administrators before it is saved again.
      ForumsRoleMap createdRM = dmcs.getRoleMapForForum(forumId);
      createdRM.removeAdministrators(new String[]{sc.getIdentity().getIdentity()});
      dmcs.setRoleMapForForum(forumId, createdRM);
    }
    return forumId;
  }

  @Override
  protected Long update(ServiceManager manager, ServiceContext sc, String uuid,
      Long id, ImportDriver driver) throws AppianException {
    DiscussionMetadataCoreService dmcs = ServiceLocator.getDiscussionMetadataCoreService(sc);
    // Id and UUID are set on the packaged forum so the update is applied to the existing forum.
    forum.setId(id);
    forum.setUuid(uuid);
    dmcs.updateForum(forum);
    // An update always replaces the role map; a missing one is replaced by an empty ForumsRoleMap
    // rather than keeping the existing one.
    dmcs.setRoleMapForForum(id, (roleMap == null) ? new ForumsRoleMap() : roleMap);
    return id;
  }

  @Override
  public String toString() {
    return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
      .append("forum", forum)
      .append("roleMap", roleMap)
      .toString();
  }
}
