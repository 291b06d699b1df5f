/* Stand-in for the server platform (not part of ix): a reference to an object by type, id and uuid. */
package com.appian.dl.repo;

import java.util.Objects;

public class TypedRefImpl<T, I> implements TypedRef<T, I> {
  private final T type;
  private final I id;
  private final String uuid;

  public TypedRefImpl(T type, I id, String uuid) {
    this.type = type;
    this.id = id;
    this.uuid = uuid;
  }

  @Override
  public T getType() {
    return type;
  }

  @Override
  public I getId() {
    return id;
  }

  @Override
  public String getUuid() {
    return uuid;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof TypedRefImpl)) {
      return false;
    }
    TypedRefImpl<?, ?> r = (TypedRefImpl<?, ?>) o;
    return Objects.equals(type, r.type) && Objects.equals(id, r.id) && Objects.equals(uuid, r.uuid);
  }

  @Override
  public int hashCode() {
    return Objects.hash(type, id, uuid);
  }

  @Override
  public String toString() {
    return "{type=" + type + ", id=" + id + ", uuid=" + uuid + "}";
  }
}
