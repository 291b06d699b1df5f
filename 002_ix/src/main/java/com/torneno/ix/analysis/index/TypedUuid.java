/*
 * Immutable key pairing an IaType with a non-empty uuid string, fit for use in sets and maps.
 * Static helpers strip TypedUuid collections down to plain uuids, build them from uuids of one
 * type, or regroup them by type.
 */
package com.torneno.ix.analysis.index;

import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.Uuid;
import com.torneno.type.util.TypedValues;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.concurrent.Immutable;

@Immutable
public final class TypedUuid implements Uuid<String> {

  public static final String PROP_TYPE = "type";
  public static final String PROP_UUID = "uuid";
  public static final TypedValue PROP_TYPE_TV = TypedValues.tvString(PROP_TYPE);
  public static final TypedValue PROP_UUID_TV = TypedValues.tvString(PROP_UUID);

  private final IaType type;
  private final String uuid;

  /**
   * Rejects a null type and a null or empty uuid, so every instance has both; bulk helpers such as
   * getTypedUuids inherit these checks and throw on the first bad uuid.
   */
  public TypedUuid(IaType type, String uuid) {
    this.type = Preconditions.checkNotNull(type, "type must not be null");
    Preconditions.checkArgument(!Strings.isNullOrEmpty(uuid), "uuid must not be empty or null");
    this.uuid = uuid;
  }

  @Override
  public String getUuid() {
    return uuid;
  }

  public IaType getType() {
    return type;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "{" + type + ":" + uuid + "}";
  }

  @Override
  public int hashCode() {
    return Objects.hash(uuid, type);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (!(obj instanceof TypedUuid)) {
      return false;
    }
    TypedUuid other = (TypedUuid) obj;
    // Types are compared by reference, and hashCode is built from the same two fields, which keeps
    // the two consistent.
    return type == other.type && Objects.equals(uuid, other.uuid);
  }

  /**
   * Drops the type, so the same uuid under two types yields a single entry; insertion order is
   * kept.
   */
  public static Set<String> getUuids(Iterable<TypedUuid> typedUuids) {
    Set<String> result = Sets.newLinkedHashSet();
    for (TypedUuid typedUuid : typedUuids) {
      result.add(typedUuid.getUuid());
    }
    return result;
  }

  /**
   * A repeated uuid collapses into one element of the immutable set.
   */
  public static ImmutableSet<TypedUuid> getTypedUuids(IaType type, Set<String> uuids) {
    ImmutableSet.Builder<TypedUuid> typedUuids = ImmutableSet.builder();
    for (String uuid : uuids) {
      typedUuids.add(new TypedUuid(type, uuid));
    }
    return typedUuids.build();
  }

  /**
   * Groups uuids under their type in first-seen order: (A,x), (B,y), (A,z) gives {A=[x, z],
   * B=[y]}.
   */
  public static Map<IaType, Set<String>> getUuidsByType(Iterable<TypedUuid> typedUuids) {
    Map<IaType, Set<String>> result = Maps.newLinkedHashMap();
    for (TypedUuid typedUuid : typedUuids) {
      IaType type = typedUuid.getType();
      Set<String> uuids = result.get(type);
      if (uuids == null) {
        uuids = Sets.newLinkedHashSet();
        result.put(type, uuids);
      }
      uuids.add(typedUuid.getUuid());
    }
    return result;
  }
}
