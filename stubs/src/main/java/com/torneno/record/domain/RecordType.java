/* Stand-in for the server platform (not part of ix): a record type as stored, with its role map; it is also a reference to
 * itself (a site page that shows a record type holds one with its uuid). */
package com.torneno.record.domain;

import com.torneno.rdbms.hb.SecuredEntity;
import com.torneno.security.acl.RoleMap;
import com.torneno.type.refs.RecordTypeRef;

import javax.xml.bind.annotation.XmlTransient;
import javax.xml.namespace.QName;

public class RecordType extends RecordTypeTemplate implements SecuredEntity, RecordTypeRef {
  public static final QName QNAME = new QName("http://www.appian.com/ae/types/2009", "RecordType");

  private RoleMap roleMap;

  public RecordType() {
  }

  /** A reference to the record type with that uuid. */
  public RecordType(String uuid) {
    setUuid(uuid);
  }

  @Override
  public RecordType build(Long id, String uuid) {
    RecordType ref = new RecordType(uuid);
    ref.setId(id);
    return ref;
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
}
