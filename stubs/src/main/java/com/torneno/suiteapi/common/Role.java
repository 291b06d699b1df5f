/* Stand-in for the server platform (not part of ix): one role of a role map: its users and groups by local id
 * (usernames, group ids) and, in a package, by uuid. ix binds one to the other with its RoleBinder; the XML holds
 * only the uuids. */
package com.torneno.suiteapi.common;

import com.torneno.ix.binding.BreadcrumbText;
import com.torneno.ix.data.binders.RoleBinder;
import com.torneno.ix.refs.ComplexForeignKey;
import com.torneno.ix.refs.ForeignKeyCustomBinder;

import java.io.Serializable;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

@ComplexForeignKey(nullable = true, breadcrumb = BreadcrumbText.SKIP)
@ForeignKeyCustomBinder(binder = RoleBinder.class)
@XmlType(propOrder = {"name", "userUuids", "groupUuids"})
public class Role implements Serializable {
  private String name;
  private Set<String> usernames = new LinkedHashSet<>();
  private Set<Long> groupIds = new LinkedHashSet<>();
  private Set<String> userUuids = new LinkedHashSet<>();
  private Set<String> groupUuids = new LinkedHashSet<>();

  public Role() {
  }

  public Role(String name, String[] usernames, Long[] groupIds) {
    this.name = name;
    if (usernames != null) {
      this.usernames.addAll(Arrays.asList(usernames));
    }
    if (groupIds != null) {
      this.groupIds.addAll(Arrays.asList(groupIds));
    }
  }

  public Role(String name, Set<String> usernames, Set<Long> groupIds, Set<String> userUuids, Set<String> groupUuids) {
    this.name = name;
    addAll(this.usernames, usernames);
    addAll(this.groupIds, groupIds);
    addAll(this.userUuids, userUuids);
    addAll(this.groupUuids, groupUuids);
  }

  private static <T> void addAll(Set<T> to, Set<T> from) {
    if (from != null) {
      to.addAll(from);
    }
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  /** The usernames; the set is live. */
  @XmlTransient
  public Set<String> getUsernames() {
    return usernames;
  }

  /** The group ids; the set is live. */
  @XmlTransient
  public Set<Long> getGroupIds() {
    return groupIds;
  }

  @XmlElement(name = "userUuid")
  public Set<String> getUserUuids() {
    return userUuids;
  }

  public void setUserUuids(Set<String> userUuids) {
    this.userUuids = userUuids;
  }

  @XmlElement(name = "groupUuid")
  public Set<String> getGroupUuids() {
    return groupUuids;
  }

  public void setGroupUuids(Set<String> groupUuids) {
    this.groupUuids = groupUuids;
  }
}
