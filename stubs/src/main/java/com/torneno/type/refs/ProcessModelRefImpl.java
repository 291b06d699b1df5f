/* Stand-in for the server platform (not part of ix): a reference to a process model by id and uuid. */
package com.torneno.type.refs;

import java.io.Serializable;

public class ProcessModelRefImpl implements MutableRef<Long, String>, Serializable {
  private Long id;
  private String uuid;

  public ProcessModelRefImpl() {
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
  public ProcessModelRefImpl build(Long id, String uuid) {
    ProcessModelRefImpl ref = new ProcessModelRefImpl();
    ref.id = id;
    ref.uuid = uuid;
    return ref;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "[id=" + id + ", uuid=" + uuid + "]";
  }
}
