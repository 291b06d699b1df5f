/*
 * Holds an immutable snapshot of one object's relationships, keyed by its typed uuid and a
 * version, and builds two lookup indexes over them once, at construction: uuids grouped by
 * relationship type and relationships grouped by target typed uuid. A subclass builder derived
 * from AbstractBuilder collects relationships and is passed to the protected constructor, which
 * freezes the set and derives both indexes. Query methods only read these precomputed structures.
 * Static helpers sum or merge across many instances, and the equivalence compares typed uuid and
 * relationship set while ignoring version.
 */
package com.torneno.ix.analysis.index;

import com.appian.dl.core.base.ToStringFunction;
import com.torneno.ix.binding.Breadcrumbs;
import com.google.common.base.Equivalence;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.concurrent.Immutable;

@Immutable
public abstract class ObjectRelationships {

  public static final Long INITIAL_VERSION = 1L;

  private final TypedUuid typedUuid;
  private final Long version;
  private final ImmutableSet<Relationship> relationships;
  private final ImmutableMap<IaType, ImmutableSet<String>> relationshipUuidsByType;
  private final ImmutableMap<TypedUuid, ImmutableSet<Relationship>> relationshipsByTypedUuid;

  /**
   * Builds the relationship set first, because both indexes are derived from it. ImmutableSet
   * drops duplicates by equals and keeps insertion order, so every later count and index reflects
   * the deduplicated set.
   */
  protected ObjectRelationships(AbstractBuilder builder) {
    typedUuid = builder.typedUuid;
    version = builder.version;
    relationships = builder.relationships.build();

    // Index the relationships both by type (uuids only) and by typed uuid
    EnumMap<IaType, ImmutableSet.Builder<String>> mutableRelationshipUuidsByType = Maps.newEnumMap(IaType.class);
    EnumMap<IaType, ImmutableSet<String>> mutableRelationshipUuidsByTypeWithBuiltSets = Maps.newEnumMap(IaType.class);
    Map<TypedUuid, ImmutableSet.Builder<Relationship>> mutableRelationshipsByTypedUuid = Maps.newHashMap();
    ImmutableMap.Builder<TypedUuid, ImmutableSet<Relationship>> relationshipsByTypedUuidWithBuiltSetsBuilder = ImmutableMap
        .builder();

    // Seeding every enum constant with a builder makes getUuids return an empty set, not null, for
    // any type that has no relationships.
    for (IaType type : IaType.values()) {
      mutableRelationshipUuidsByType.put(type, ImmutableSet.builder());
    }
    for (Relationship relationship : relationships) {
      IaType type = relationship.getType();
      String uuid = relationship.getUuid();
      TypedUuid typedUuid = relationship.getTypedUuid();

      // The uuid set deduplicates, so two relationships of one type pointing at the same uuid
      // yield a single entry.
      mutableRelationshipUuidsByType.get(type).add(uuid);
      // Builders are created lazily per target, so only typed uuids with at least one relationship
      // become keys. Distinct relationships to one target, such as ones differing in id or
      // breadcrumbs, share a single set.
      if (!mutableRelationshipsByTypedUuid.containsKey(typedUuid)) {
        mutableRelationshipsByTypedUuid.put(typedUuid, ImmutableSet.<Relationship> builder());
      }
      mutableRelationshipsByTypedUuid.get(typedUuid).add(relationship);
    }
    for (Map.Entry<IaType, ImmutableSet.Builder<String>> entry : mutableRelationshipUuidsByType.entrySet()) {
      mutableRelationshipUuidsByTypeWithBuiltSets.put(entry.getKey(), entry.getValue().build());
    }
    for (Map.Entry<TypedUuid, ImmutableSet.Builder<Relationship>> entry : mutableRelationshipsByTypedUuid.entrySet()) {
      relationshipsByTypedUuidWithBuiltSetsBuilder.put(entry.getKey(), entry.getValue().build());
    }
    // The immutable enum map keeps keys in enum declaration order and still holds every constant.
    relationshipUuidsByType = Maps.immutableEnumMap(mutableRelationshipUuidsByTypeWithBuiltSets);
    relationshipsByTypedUuid = relationshipsByTypedUuidWithBuiltSetsBuilder.build();
  }

  public TypedUuid getTypedUuid() {
    return typedUuid;
  }

  public IaType getType() {
    return typedUuid.getType();
  }

  public String getUuid() {
    return typedUuid.getUuid();
  }

  public Long getVersion() {
    return version;
  }

  public ImmutableSet<Relationship> getRelationships() {
    return relationships;
  }

  public ImmutableSet<String> getUuids(IaType type) {
    return relationshipUuidsByType.get(type);
  }

  /**
   * Iterates IaType.ALL_TYPES rather than the map's keys. A uuid that occurs under two types is
   * returned once.
   */
  public ImmutableSet<String> getAllUuids() {
    ImmutableSet.Builder<String> allUuids = ImmutableSet.builder();
    for (IaType type : IaType.ALL_TYPES) {
      allUuids.addAll(getUuids(type));
    }
    return allUuids.build();
  }

  public ImmutableSet<TypedUuid> getAllTypedUuids() {
    return relationshipsByTypedUuid.keySet();
  }

  public boolean isEmpty() {
    return relationships.isEmpty();
  }

  /**
   * Counts entries of the deduplicated set, unlike numUniqueRelationships, which counts distinct
   * targets. For example, three relationships where two point at the same typed uuid give 3 here
   * and 2 there.
   */
  public int numRelationships() {
    return relationships.size();
  }

  public static int numRelationships(Iterable<? extends ObjectRelationships> ors) {
    int numRelationships = 0;
    for (ObjectRelationships or : ors) {
      numRelationships += or.numRelationships();
    }
    return numRelationships;
  }

  public int numUniqueRelationships() {
    return getAllTypedUuids().size();
  }

  /**
   * Returns null, not an empty set, when the typed uuid has no relationships, because
   * ImmutableMap.get does so. Call contains first if null is unwanted.
   */
  public ImmutableSet<Relationship> getRelationshipsForTypedUuid(TypedUuid typedUuid) {
    return relationshipsByTypedUuid.get(typedUuid);
  }

  /**
   * Typed uuids without relationships are skipped, so the result can be smaller than the input.
   * Because the input is a Set, no key repeats, and ImmutableMap.Builder never sees a duplicate.
   */
  public ImmutableMap<TypedUuid, ImmutableSet<Relationship>> getRelationshipsForTypedUuids(Set<TypedUuid> typedUuids) {
    ImmutableMap.Builder<TypedUuid, ImmutableSet<Relationship>> result = ImmutableMap.builder();
    for (TypedUuid typedUuid : typedUuids) {
      ImmutableSet<Relationship> found = relationshipsByTypedUuid.get(typedUuid);
      if (found != null) {
        result.put(typedUuid, found);
      }
    }
    return result.build();
  }

  public boolean contains(TypedUuid typedUuid) {
    return relationshipsByTypedUuid.containsKey(typedUuid);
  }

  public static ImmutableSet<String> getRelationshipUuidsForType(Iterable<? extends ObjectRelationships> objects,
      IaType type) {
    final ImmutableSet.Builder<String> uuids = ImmutableSet.builder();
    for (ObjectRelationships object : objects) {
      uuids.addAll(object.getUuids(type));
    }
    return uuids.build();
  }

  /**
   * Returns a lazy view that re-applies the predicate on each iteration. It matches the owning
   * object's type, not the type of its relationships.
   */
  public static <T extends ObjectRelationships> Iterable<T> filter(Iterable<T> objects, final IaType type) {
    return Iterables.filter(objects, new Predicate<T>() {
      @Override
      public boolean apply(T input) {
        return type.equals(input.getType());
      }
    });
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder(getClass().getSimpleName() + "{");
    sb.append("typedUuid=").append(typedUuid);
    sb.append(", version=").append(version);
    sb.append(", relationships=");
    ToStringFunction.append(sb, relationships, 10);
    sb.append("}");
    return sb.toString();
  }

  /**
   * Version is not part of the comparison, so snapshots of one object at different versions with
   * equal relationship sets count as equivalent and hash alike.
   */
  public static Equivalence<ObjectRelationships> equivalence() {
    return EQUIVALENCE;
  }

  private static final ObjectReferencesEquivalence EQUIVALENCE = new ObjectReferencesEquivalence();

  private static final class ObjectReferencesEquivalence extends Equivalence<ObjectRelationships> {

    protected boolean doEquivalent(ObjectRelationships a, ObjectRelationships b) {
      return Objects.equals(a.typedUuid, b.typedUuid) &&
          Objects.equals(a.relationships, b.relationships);
    }

    protected int doHash(ObjectRelationships t) {
      return Objects.hash(t.typedUuid, t.relationships);
    }

  }

  /**
   * Self-typed builder: T is the concrete builder, so chained add calls keep the subclass type
   * through me(). R is the instance that build produces.
   */
  protected static abstract class AbstractBuilder<T extends AbstractBuilder<T, R>, R extends ObjectRelationships> {
    private final TypedUuid typedUuid;
    private final Long version;
    private final ImmutableSet.Builder<Relationship> relationships;

    protected AbstractBuilder(IaType type, String uuid, Long version) {
      this(new TypedUuid(type, uuid), version);
    }

    protected AbstractBuilder(TypedUuid typedUuid, Long version) {
      this(typedUuid, version, Collections.<Relationship> emptySet());
    }

    protected AbstractBuilder(TypedUuid typedUuid, Long version, Set<Relationship> relationships) {
      // The typed uuid must be non-null, but version is not checked and may be null.
      this.typedUuid = Preconditions.checkNotNull(typedUuid);
      this.version = version;
      // Copies the given relationships into a fresh builder, and later add calls append to them.
      // Duplicates collapse only when the set is built.
      this.relationships = ImmutableSet.<Relationship> builder().addAll(relationships);
    }

    public T add(IaType type, String uuid, Breadcrumbs breadcrumbs) {
      // Delegates with a null id.
      return add(type, uuid, null, breadcrumbs);
    }

    public T add(IaType type, String uuid, Long id, Breadcrumbs breadcrumbs) {
      return add(new Relationship(type, uuid, id, breadcrumbs));
    }

    public T add(Relationship relationship) {
      relationships.add(relationship);
      return me();
    }

    public T add(Relationship... relationshipArray) {
      relationships.add(relationshipArray);
      return me();
    }

    public T addAll(Collection<Relationship> relationshipCollection) {
      relationships.addAll(relationshipCollection);
      return me();
    }

    protected abstract T me();

    public abstract R build();
  }
}
