/*
 * Holds an ix Type together with an optional id and an optional uuid. The constructor rejects a
 * null type and requires at least one of the other two. The string-argument getters throw with the
 * caller's message when their value is absent.
 */
package com.torneno.ix;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

/**
 * Reference to an ix object of a given type by its id, its uuid, or both.
 */
public class TypedId<H extends Haul<I,U>,I,U> {
  private final Type<H,I,U> type;
  private final Optional<I> id;
  private final Optional<U> uuid;

  public TypedId(Type<H,I,U> type, I id, U uuid) {
    this.type = Preconditions.checkNotNull(type, "type");
    // Passing both id and uuid as null fails here with IllegalArgumentException.
    Preconditions.checkArgument(id !=  null || uuid != null, "id and uuid are both null");
    this.id = Optional.fromNullable(id);
    this.uuid = Optional.fromNullable(uuid);
  }

  public Type<H,I,U> getType() {
    return type;
  }

  public Optional<I> getId() {
    return id;
  }

  public I getId(String exceptionMessageIfNotPresent) {
    if (id.isPresent()) {
      return id.get();
    } else {
      throw new IllegalStateException(exceptionMessageIfNotPresent);
    }
  }

  public Optional<U> getUuid() {
    return uuid;
  }

  public U getUuid(String exceptionMessageIfNotPresent) {
    if (uuid.isPresent()) {
      return uuid.get();
    } else {
      throw new IllegalStateException(exceptionMessageIfNotPresent);
    }
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    // With id 5 and uuid u1 this prints {type: id=5, uuid=u1}, and with only the uuid it prints
    // {type: uuid=u1}.
    sb.append("{").append(type).append(": ");
    if (id.isPresent()) {
      sb.append("id=").append(id.get());
      if (uuid.isPresent()) {
        sb.append(", ");

      }
    }
    if (uuid.isPresent()) {
      sb.append("uuid=").append(uuid.get());
    }
    sb.append("}");
    return sb.toString();
  }
}
