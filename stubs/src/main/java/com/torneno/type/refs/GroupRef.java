/* Stand-in for the server platform (not part of ix): a reference to a group by id and uuid. */
package com.torneno.type.refs;

import java.io.Serializable;

public class GroupRef implements MutableRef<Long, String>, Serializable {
  private Long id;
  private String uuid;

  public GroupRef() {
  }


  public GroupRef(Long id) {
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
  public boolean equals(Object o) {
    return o instanceof GroupRef && java.util.Objects.equals(id, ((GroupRef) o).id);
  }

  @Override
  public int hashCode() {
    return java.util.Objects.hashCode(id);
  }

  @Override
  public GroupRef build(Long id, String uuid) {
    GroupRef ref = new GroupRef();
    ref.id = id;
    ref.uuid = uuid;
    return ref;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "[id=" + id + ", uuid=" + uuid + "]";
  }
}
