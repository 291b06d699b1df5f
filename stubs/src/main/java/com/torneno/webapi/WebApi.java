/* Stand-in for the server platform (not part of ix): a web API, with its role map. Its id is local to the host (not written
 * to packages). */
package com.torneno.webapi;

import com.torneno.rdbms.hb.SecuredEntity;
import com.torneno.security.acl.RoleMap;

import javax.xml.bind.annotation.XmlTransient;

public class WebApi implements SecuredEntity {
  private Long id;
  private String uuid;
  private String name;
  private RoleMap roleMap;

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

  @Override
  @XmlTransient
  public RoleMap getRoleMap() {
    return roleMap;
  }

  @Override
  public void setRoleMap(RoleMap roleMap) {
    this.roleMap = roleMap;
  }

  @Override
  public String toString() {
    return "WebApi[id=" + id + ", uuid=" + uuid + ", name=" + name + "]";
  }
}
