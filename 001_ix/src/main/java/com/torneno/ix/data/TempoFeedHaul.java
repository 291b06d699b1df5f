/*
 * Carries one feed and its set of roles between systems. populate reads both through the feed
 * source by id. create stores the feed under the exported UUID, then either applies the exported
 * roles or takes the new feed's default roles and removes the importing user from the admin role.
 * update reads the current roles before writing the feed, then merges the imported roles into
 * them.
 */
package com.torneno.ix.data;

import com.torneno.ix.ExportDriver;
import com.torneno.ix.Haul;
import com.torneno.ix.ImportDriver;
import com.torneno.ix.refs.HasForeignKeys;
import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceManager;
import com.torneno.suiteapi.common.LocaleString;
import com.torneno.suiteapi.common.Role;
import com.torneno.suiteapi.common.RoleMap;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.tempo.rdbms.Feed;
import com.torneno.tempo.rdbms.RdbmsFeedSource;
import com.torneno.tempo.rdbms.RdbmsFeedSourceFactory;

import java.util.HashSet;
import java.util.Set;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.apache.commons.collections.CollectionUtils;

@XmlRootElement
@XmlType(propOrder={"tempoFeed", "roleSet"})
public class TempoFeedHaul extends Haul<Long, String> {

  private Feed tempoFeed;
  // Serialized as a roleMap element holding one role element per entry; null means no roles
  // travelled with the feed.
  private Set<Role> roleSet;

  public Feed getTempoFeed() {
    return tempoFeed;
  }

  public void setTempoFeed(Feed tempoFeed) {
    this.tempoFeed = tempoFeed;
  }

  @HasForeignKeys
  @XmlElementWrapper(name = "roleMap")
  @XmlElement(name = "role")
  public Set<Role> getRoleSet() {
    return roleSet;
  }

  public void setRoleSet(Set<Role> roleSet) {
    this.roleSet = roleSet;
  }

  @Override
  public LocaleString getName() {
    // tempoFeed must already be set, as it is dereferenced without a check.
    return new LocaleString(tempoFeed.getName());
  }

  @Override
  protected void populate(ServiceManager manager, ServiceContext sc, Long id, String uuid,
      ExportDriver driver) throws AppianException {
    RdbmsFeedSource feedSource = RdbmsFeedSourceFactory.getFeedSource();

    tempoFeed = feedSource.getFeed(sc, id);
    roleSet = feedSource.getFeedRoleMap(sc, id);
  }

  @Override
  protected Long create(ServiceManager manager, ServiceContext sc, String uuid,
      ImportDriver driver) throws AppianException {
    RdbmsFeedSource feedSource = RdbmsFeedSourceFactory.getFeedSource();
    tempoFeed.setUuid(uuid);
    Long feedId = feedSource.createFeed(tempoFeed, sc);
    if (roleSet != null) {
      feedSource.setFeedRoleMap(feedId, roleSet, sc);
    } else {
      // no role set was exported: drop the importing user from the default admin role
      Set<Role> createdRoleSet = feedSource.getFeedRoleMap(sc, feedId);
      for (Role role: createdRoleSet) {
        if (Feed.ROLE_ADMIN.equals(role.getName())) {
          // Only the role whose name equals Feed.ROLE_ADMIN is changed; its username collection is
          // edited in place, and the edited set is then written back.
          role.getUsernames().remove(sc.getIdentity().getIdentity());
        }
      }
      feedSource.setFeedRoleMap(feedId, createdRoleSet, sc);
    }
    return feedId;
  }

  @Override
  protected Long update(ServiceManager manager, ServiceContext sc, String uuid, Long id,
      ImportDriver driver) throws AppianException {
    RdbmsFeedSource feedSource = RdbmsFeedSourceFactory.getFeedSource();
    tempoFeed.setId(id);
    tempoFeed.setUuid(uuid);
    // Current roles are read before updateFeed runs, so the merge starts from the roles the feed
    // had before this import.
    Set<Role> existingRoleSet = feedSource.getFeedRoleMap(sc, id);
    feedSource.updateFeed(tempoFeed, sc);
    if (roleSet != null) {
      feedSource.setFeedRoleMap(id, merge(existingRoleSet, roleSet), sc);
    }
    return id;
  }

  @SuppressWarnings({ "unchecked", "rawtypes" })
  protected static Set<Role> merge(Set<Role> roleSet1, Set<Role> roleSet2) {
    RoleMap roleMap1 = new RoleMap();
    if(roleSet1 != null) {
      roleMap1.setRoles(roleSet1.toArray(new Role[roleSet1.size()]));
    }
    RoleMap roleMap2 = new RoleMap();
    if(roleSet2 != null) {
      roleMap2.setRoles(roleSet2.toArray(new Role[roleSet2.size()]));
    }
    roleMap1.mergeWith(roleMap2);
    Set<Role> newRoleSet = new HashSet<Role>();
    CollectionUtils.addAll(newRoleSet, roleMap1.getRoles());
    return newRoleSet;
  }

}
