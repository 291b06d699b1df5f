/* Stand-in for the server platform (not part of ix): the K engine's reference to one changed object (its type id and uuid). */
package com.torneno.kougar.mapper.returns;


public class KTypedRef {
  private final Long type;
  private final String uuid;

  public KTypedRef(Long type, String uuid) {
    this.type = type;
    this.uuid = uuid;
  }

  public Long getType() {
    return type;
  }

  public String getUuid() {
    return uuid;
  }

  @Override
  public String toString() {
    return "KTypedRef[type=" + type + ", uuid=" + uuid + "]";
  }
}
