/* Stand-in for the server platform (not part of ix): a reference to a user; the username is its id. */
package com.torneno.type.refs;

import java.io.Serializable;

public class UserRef implements MutableRef<String, String>, Serializable {
  private String id;
  private String uuid;

  public UserRef() {
  }

  public UserRef(String username) {
    this.id = username;
  }

  @Override
  public String getId() {
    return id;
  }

  @Override
  public void setId(String id) {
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
    return o instanceof UserRef && java.util.Objects.equals(id, ((UserRef) o).id);
  }

  @Override
  public int hashCode() {
    return java.util.Objects.hashCode(id);
  }

  @Override
  public UserRef build(String id, String uuid) {
    UserRef ref = new UserRef();
    ref.id = id;
    ref.uuid = uuid;
    return ref;
  }

  @Override
  public String toString() {
    return "UserRef[" + id + "]";
  }
}
