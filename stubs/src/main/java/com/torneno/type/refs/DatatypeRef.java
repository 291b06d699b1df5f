/* Stand-in for the server platform (not part of ix): a reference to a datatype by id and by qualified name. */
package com.torneno.type.refs;

import java.io.Serializable;

import javax.xml.namespace.QName;

public class DatatypeRef implements Ref<Long, String>, Serializable {
  private Long id;
  private String uuid;

  public DatatypeRef() {
  }

  @Override
  public Long getId() {
    return id;
  }

  @Override
  public String getUuid() {
    return uuid;
  }

  public QName getQName() {
    return uuid == null ? null : QName.valueOf(uuid);
  }

  @Override
  public DatatypeRef build(Long id, String uuid) {
    DatatypeRef ref = new DatatypeRef();
    ref.id = id;
    ref.uuid = uuid;
    return ref;
  }
}
