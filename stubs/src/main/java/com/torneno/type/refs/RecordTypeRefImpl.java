/* Stand-in for the server platform (not part of ix): a plain reference to a record type by id and uuid. */
package com.torneno.type.refs;

import java.io.Serializable;

public class RecordTypeRefImpl implements RecordTypeRef, Serializable {
  private Long id;
  private String uuid;

  public RecordTypeRefImpl() {
  }

  public RecordTypeRefImpl(Long id) {
    this.id = id;
  }

  @Override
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
  public RecordTypeRefImpl build(Long id, String uuid) {
    RecordTypeRefImpl ref = new RecordTypeRefImpl(id);
    ref.uuid = uuid;
    return ref;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "[id=" + id + ", uuid=" + uuid + "]";
  }
}
