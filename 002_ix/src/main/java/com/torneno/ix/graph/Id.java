/*
 * Identifies a graph item by a required type id plus an id, a uuid or both. Two Ids are equal when
 * their type ids match and then either their uuids match, or, when uuids are not both usable,
 * their ids match.
 */
package com.torneno.ix.graph;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.Objects;

public class Id {

  private final Long typeId;
  private final Object id;
  private final Object uuid;

  private Id(Long typeId, Object id, Object uuid) {
    this.typeId = Preconditions.checkNotNull(typeId, "typeId is null");
    // At least one of id or uuid must be set; otherwise equals would have nothing to compare
    // beyond the type id.
    Preconditions.checkArgument(id != null || uuid != null, "id and uuid are both null");
    this.id = id;
    this.uuid = uuid;
  }

  public static Id id(Long typeId, Object id, Object uuid) {
    return new Id(typeId, id, uuid);
  }

  public Long getTypeId() {
    return typeId;
  }

  public Object getId() {
    return id;
  }

  public Object getUuid() {
    return uuid;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("[").append("typeId=").append(typeId);
    if (id != null) {
      builder.append(", id=").append(id);
    }
    if (uuid != null) {
      builder.append(", uuid=").append(uuid);
    }
    builder.append("]");
    return builder.toString();
  }

  @Override
  public int hashCode() {
    // equals may match on either id or uuid, so only typeId is common to all equal instances
    return Objects.hash(typeId);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (!(obj instanceof Id))
      return false;
    Id other = (Id) obj;
    if (!typeId.equals(other.typeId)) {
      return false;
    }
    // Uuids decide equality only when both are non-empty strings or both are non-null non-strings.
    // For example, uuids "" and "" with ids 5 and 5 fall through to the id check and are equal.
    boolean areStringUuids = uuid instanceof String && other.uuid instanceof String;
    boolean areNonEmptyStringUuids = areStringUuids && !Strings.isNullOrEmpty((String) uuid) && !Strings.isNullOrEmpty((String) other.uuid);
    boolean areNonNullNonStringUuids = !areStringUuids && uuid != null && other.uuid != null;
    if (areNonEmptyStringUuids || areNonNullNonStringUuids) {
      if (!uuid.equals(other.uuid)) {
        return false;
      }
    } else if (id == null) {
      if (other.id != null) {
        return false;
      }
    } else if (!id.equals(other.id)) {
      return false;
    }
    return true;
  }
}
