/* Stand-in for the server platform (not part of ix): a reference to a document by id and uuid. The id is local to the host:
 * in a package the document is named by its uuid only. */
package com.torneno.type.refs;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlTransient;

public class DocumentRefImpl implements DocumentRef, MutableRef<Long, String>, Serializable {
  private Long id;
  private String uuid;

  public DocumentRefImpl() {
  }

  public DocumentRefImpl(String uuid) {
    this.uuid = uuid;
  }


  @Override
  @XmlTransient
  public Long getId() {
    return id;
  }

  @Override
  public void setId(Long id) {
    this.id = id;
  }

  @Override
  public String getUuid() {
    return uuid;
  }

  @Override
  public void setUuid(String uuid) {
    this.uuid = uuid;
  }

  @Override
  public DocumentRefImpl build(Long id, String uuid) {
    DocumentRefImpl ref = new DocumentRefImpl();
    ref.id = id;
    ref.uuid = uuid;
    return ref;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "[id=" + id + ", uuid=" + uuid + "]";
  }
}
