/*
 * Carries a feed and its role set through export and import as XML via JAXB. populate fills both
 * fields for export, trying the export driver's haul data cache by uuid first and falling back to
 * the feed service by id. create and update write the feed and then its role map, and both expect
 * tempoFeed to be set beforehand, either by populate or by unmarshalling. The feed service is
 * fetched from the application context on each use.
 */
package com.torneno.ix.data;

import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.ix.ExportDriver;
import com.torneno.ix.Haul;
import com.torneno.ix.ImportDriver;
import com.torneno.ix.Type;
import com.torneno.ix.binding.BreadcrumbText;
import com.torneno.ix.refs.HasForeignKeys;
import com.torneno.security.acl.Roles;
import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceManager;
import com.torneno.suiteapi.common.LocaleString;
import com.torneno.suiteapi.common.Role;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.tempo.rdbms.Feed;
import com.torneno.tempo.rdbms.FeedService;
import com.google.common.collect.Sets;

import java.util.Set;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(propOrder = {"tempoFeed", "roleSet"})
public class TempoFeedHaul extends Haul<Long, String> {

  // getName, create and update all dereference this, so it must be non-null before they run.
  private Feed tempoFeed;
  // Null when the XML had no roleMap element; create and update treat null in different ways.
  private Set<Role> roleSet;

  public Feed getTempoFeed() {
    return tempoFeed;
  }

  public void setTempoFeed(Feed tempoFeed) {
    this.tempoFeed = tempoFeed;
  }

  @HasForeignKeys(breadcrumb = BreadcrumbText.roleMap)
  @XmlElementWrapper(name = "roleMap")
  @XmlElement(name = "role")
  public Set<Role> getRoleSet() {
    return roleSet;
  }

  public void setRoleSet(Set<Role> roleSet) {
    this.roleSet = roleSet;
  }

  @Override
  @XmlTransient
  public LocaleString getName() {
    return new LocaleString(tempoFeed.getName());
  }

  @Override
  protected void populate(ServiceManager manager, ServiceContext sc, Long id, String uuid,
      ExportDriver driver) throws AppianException {
    FeedService feedSvc = getService();
    // A cached feed avoids the service call; the service is asked only when the cache has no entry
    // for this uuid.
    tempoFeed = (Feed) driver.getHaulDataCache().getObject(Type.TEMPO_FEED, uuid);
    if (tempoFeed == null) {
      tempoFeed = feedSvc.getFeed(id);
    }

    // Unchecked cast of the cached role map; as with the feed, the service is used only on a cache
    // miss.
    roleSet = (Set<Role>) driver.getHaulDataCache().getRoleMap(Type.TEMPO_FEED, uuid);
    if (roleSet == null) {
      roleSet = feedSvc.getFeedRoleMap(id);
    }
  }

  @Override
  protected Long create(ServiceManager manager, ServiceContext sc, String uuid,
      ImportDriver driver) throws AppianException {
    // The uuid is set before createFeed so the stored feed carries the imported identifier.
    tempoFeed.setUuid(uuid);
    FeedService feedSvc = getService();
    Long feedId = feedSvc.createFeed(tempoFeed);

    // A role set from the XML replaces whatever role map createFeed produced.
    if (roleSet != null) {
      feedSvc.setFeedRoleMap(feedId, roleSet);
    } else {
      // With no role set, the role map created with the feed is kept, but the importing user's
      // identity is removed from the feed admin role; other users and other roles stay as they
      // are.
      Set<Role> createdRoleSet = feedSvc.getFeedRoleMap(feedId);
      for (Role role : createdRoleSet) {
        if (Roles.TEMPO_FEED_ADMIN.getName().equals(role.getName())) {
          role.getUsernames().remove(sc.getIdentity().getIdentity());
        }
      }
      feedSvc.setFeedRoleMap(feedId, createdRoleSet);
    }

    return feedId;
  }

  @Override
  protected Long update(ServiceManager manager, ServiceContext sc, String uuid, Long id,
      ImportDriver driver) throws AppianException {
    // Forcing the existing id and uuid onto the imported feed makes updateFeed target the stored
    // record.
    tempoFeed.setId(id);
    tempoFeed.setUuid(uuid);
    FeedService feedSvc = getService();
    feedSvc.updateFeed(tempoFeed);
    // Unlike create, a null role set writes an empty role map, clearing the existing roles.
    feedSvc.setFeedRoleMap(id, roleSet == null ? Sets.newHashSet() : roleSet);
    return id;
  }

  private FeedService getService() {
    return (FeedService) ApplicationContextHolder.getBean(FeedService.class);
  }
}
