/*
 * Declares the operations for persisting ObjectDependencies records and querying them keyed by
 * TypedUuid. Reads come singly, in bulk as maps, narrowed to a set of IaType values, or as Long
 * counts. Writes come in single, batch and asynchronous batch forms, and the batch forms return an
 * ObjectDependenciesPersistResult. Separate methods delete all data, the records of given types,
 * or relationships by uuid.
 */
package com.torneno.ix.analysis.index;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public interface ObjectRelationshipsService {

  public Set<TypedUuid> filterForAbsent(Set<TypedUuid> typedUuids);

  public void persist(ObjectDependencies objectDependencies);

  public ObjectDependenciesPersistResult persist(Collection<ObjectDependencies> objectDependenciesCollection,
      boolean compareRootVersions);

  /**
   * Asynchronous counterpart of the batch persist: it takes the same arguments and delivers the
   * same result type through a Guava ListenableFuture instead of returning it.
   */
  public ListenableFuture<ObjectDependenciesPersistResult> persistAsync(
      Collection<ObjectDependencies> objectDependenciesCollection, boolean compareRootVersions);

  public ObjectDependencies getDependencies(TypedUuid typedUuid);

  public Map<TypedUuid, ObjectDependencies> getDependencies(Set<TypedUuid> typedUuids);

  /**
   * Keyed by bare uuid strings of a single IaType, unlike the overload below, which is keyed by
   * TypedUuid and also takes a target object.
   */
  public Map<String, Boolean> existsDependency(IaType type, Set<String> uuids);

  public Map<TypedUuid, Boolean> existsDependency(TypedUuid targetTypedUuid, Set<TypedUuid> dependencyTypedUuids);

  public Map<TypedUuid, ObjectDependencies> getDependenciesFiltered(Set<TypedUuid> typedUuids, Set<IaType> types);

  public Map<TypedUuid, Long> getCountOfDependencies(Set<TypedUuid> typedUuids);

  public Map<TypedUuid, Long> getCountOfDependenciesFiltered(Set<TypedUuid> typedUuids, Set<IaType> types);

  public ObjectImpacts getImpacts(TypedUuid typedUuid);

  public Map<TypedUuid, ObjectImpacts> getImpacts(Set<TypedUuid> typedUuids);

  public Map<TypedUuid, ObjectImpacts> getImpactsFiltered(Set<TypedUuid> typedUuids, Set<IaType> types);

  public Map<TypedUuid, Long> getCountOfImpactsFiltered(Set<TypedUuid> typedUuids, Set<IaType> types);

  public Map<TypedUuid, Long> getCountOfImpacts(Set<TypedUuid> typedUuids);

  public Set<TypedUuid> getUniqueImpactsFiltered(Set<TypedUuid> typedUuids, Set<IaType> types);

  public Set<ObjectDependencies> getDependenciesFilteredByTypeIdReferences(Set<Long> typeIds);

  public void deleteData();

  public void deleteObjectDependencies(Set<IaType> types);

  public void deleteRelationships(Collection<String> uuids);
}
