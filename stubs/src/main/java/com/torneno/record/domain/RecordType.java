/* Stand-in for the server platform (not part of ix): a record type as stored, with its role map. */
package com.torneno.record.domain;

import com.torneno.rdbms.hb.SecuredEntity;
import com.torneno.security.acl.RoleMap;

import javax.xml.bind.annotation.XmlTransient;
import javax.xml.namespace.QName;

public class RecordType extends RecordTypeTemplate implements SecuredEntity {
  public static final QName QNAME = new QName("http://www.appian.com/ae/types/2009", "RecordType");

  private RoleMap roleMap;

  @Override
  @XmlTransient
  public RoleMap getRoleMap() {
    return roleMap;
  }

  @Override
  public void setRoleMap(RoleMap roleMap) {
    this.roleMap = roleMap;
  }
}
