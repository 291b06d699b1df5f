/* Stand-in for the server platform (not part of ix): a reference to a record type by id and uuid. */
package com.torneno.type.refs;

import java.io.Serializable;

public class RecordTypeRef implements MutableRef<Long, String>, Serializable {
  private Long id;
  private String uuid;

  public RecordTypeRef() {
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
  public RecordTypeRef build(Long id, String uuid) {
    RecordTypeRef ref = new RecordTypeRef();
    ref.id = id;
    ref.uuid = uuid;
    return ref;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "[id=" + id + ", uuid=" + uuid + "]";
  }
}
