/*
 * Collects the result of persisting one batch of replicated values for impact analysis: which
 * objects were registered, what each one depends on, and which ones failed. The Builder is created
 * with the batch's total value count. addObject registers an object and opens an empty dependency
 * list for it, addDependency appends graph edges to lists opened that way, and markAllAsFailed
 * moves every registered object into the failure map. build() turns each dependency builder into
 * an ObjectDependencies. The result reports the skipped count and lazily derives the groups that
 * applications reference.
 */
package com.torneno.ix.analysis;

import com.appian.dl.replicator.TxnIdAndTypedRef;
import com.appian.dl.repo.ErrorMetadata;
import com.appian.dl.repo.TypedRef;
import com.appian.dl.repo.TypedRefImpl;
import com.torneno.ix.analysis.index.IaType;
import com.torneno.ix.analysis.index.ObjectDependencies;
import com.torneno.ix.analysis.index.ObjectRelationships;
import com.torneno.ix.analysis.index.TypedUuid;
import com.torneno.ix.graph.Edge;
import com.torneno.ix.graph.Id;
import com.torneno.type.AppianTypeLong;
import com.torneno.type.ExtendedDataTypeProvider;
import com.torneno.type.util.DatatypeUtils;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

final class IaPersisterUpsertData<I> {
  /**
   * Source types whose datatype dependencies keep the numeric datatype id; for any other source,
   * addDependency records the id as null.
   */
  private static final ImmutableSet<IaType> OBJECTS_WHICH_REFERENCE_DATATYPES_BY_ID = ImmutableSet.of(IaType.DATA_STORE,
      IaType.DATA_TYPE, IaType.FREEFORM_RULE, IaType.PROCESS_MODEL);

  private final int totalNumValues;
  private final Map<TypedUuid, ErrorMetadata> failed;
  private final Map<TypedUuid, ObjectDependencies> odMap;
  private final Map<TypedUuid, TxnIdAndTypedRef<Long, I>> typedUuidToTxnIdAndTypedRef;
  private final Supplier<ImmutableSet<TypedUuid>> appAssociatedGroups;

  private IaPersisterUpsertData(Builder<I> builder) {
    this.totalNumValues = builder.totalNumValues;
    this.failed = builder.failed;
    // Each dependency builder is built here, at construction time, and stored by the same
    // TypedUuid key.
    this.odMap = Maps.newHashMapWithExpectedSize(builder.odMap.size());
    for (Map.Entry<TypedUuid, ObjectDependencies.Builder> entry : builder.odMap.entrySet()) {
      odMap.put(entry.getKey(), entry.getValue().build());
    }
    this.typedUuidToTxnIdAndTypedRef = builder.typedUuidToTxnIdAndTypedRef;
    // Memoized, so the work runs on the first getAppAssociatedGroups call and later calls reuse
    // that set. It keeps only APPLICATION dependency lists, gathers the uuids of their GROUP
    // relationships and wraps each uuid as a GROUP TypedUuid.
    appAssociatedGroups = Suppliers.memoize(new Supplier<ImmutableSet<TypedUuid>>() {
      @Override
      public ImmutableSet<TypedUuid> get() {
        final Iterable<ObjectDependencies> apps = ObjectRelationships.filter(getDependencies(), IaType.APPLICATION);
        final Set<String> groupUuids = ObjectRelationships.getRelationshipUuidsForType(apps, IaType.GROUP);
        return TypedUuid.getTypedUuids(IaType.GROUP, groupUuids);
      }
    });
  }

  public int totalNumValues() {
    return totalNumValues;
  }

  public int numSkipped() {
    // Values that neither failed nor produced a dependency list. For example, 10 total with 2
    // failed and 7 in odMap gives 1 skipped. markAllAsFailed removes failed objects from odMap, so
    // they are not counted twice.
    return totalNumValues - failed.size() - odMap.size();
  }

  public Map<TypedUuid, ErrorMetadata> failed() {
    return failed;
  }

  public Collection<ObjectDependencies> getDependencies() {
    return this.odMap.values();
  }

  /**
   * Returns null for a TypedUuid that was never passed to addObject.
   */
  public TxnIdAndTypedRef<Long, I> getTxnIdAndTypedRef(TypedUuid tu) {
    return typedUuidToTxnIdAndTypedRef.get(tu);
  }

  public ImmutableSet<TypedUuid> getAppAssociatedGroups() {
    return appAssociatedGroups.get();
  }

  public static <I> Builder<I> builder(int totalNumValues) {
    return new Builder<I>(totalNumValues);
  }

  public static final class Builder<I> {
    private final int totalNumValues;
    private final Map<TypedUuid, TxnIdAndTypedRef<Long, I>> typedUuidToTxnIdAndTypedRef;
    private final Map<TypedUuid, ObjectDependencies.Builder> odMap;
    private final Map<TypedUuid, ErrorMetadata> failed;

    private Builder(int totalNumValues) {
      this.totalNumValues = totalNumValues;
      this.typedUuidToTxnIdAndTypedRef = new HashMap<TypedUuid, TxnIdAndTypedRef<Long, I>>();
      this.odMap = new HashMap<TypedUuid, ObjectDependencies.Builder>();
      // Insertion order is kept, so failures are reported in the order they were recorded.
      this.failed = new LinkedHashMap<TypedUuid, ErrorMetadata>();
    }

    public Set<TypedUuid> getObjects() {
      return this.typedUuidToTxnIdAndTypedRef.keySet();
    }

    public void markAllAsFailed(Exception e, boolean retryable) {
      // Falls back to the exception's simple class name when the message is null or empty.
      final String message = !Strings.isNullOrEmpty(e.getMessage()) ? e.getMessage() : e.getClass().getSimpleName();
      final ErrorMetadata em = new ErrorMetadata(e.getClass().getName(), message, retryable);
      // Only objects registered through addObject are marked, and all of them share one
      // ErrorMetadata. Their entries stay in typedUuidToTxnIdAndTypedRef, so getTxnIdAndTypedRef
      // still resolves them.
      for(TypedUuid tu : typedUuidToTxnIdAndTypedRef.keySet()) {
        odMap.remove(tu);
        failed.put(tu, em);
      }
    }

    /**
     * Calling this again with the same TypedUuid replaces both entries and starts a fresh, empty
     * dependency builder, which drops any dependencies already added.
     */
    public void addObject(long txnId, TypedUuid typedUuid, Long datatypeId, I id) {
      TypedRef<Long, I> typedRef = new TypedRefImpl<Long, I>(datatypeId, id, typedUuid.getUuid());
      TxnIdAndTypedRef<Long, I> txnIdAndTypedRef = new TxnIdAndTypedRef<Long, I>(txnId, typedRef);
      typedUuidToTxnIdAndTypedRef.put(typedUuid, txnIdAndTypedRef);

      ObjectDependencies.Builder builder = ObjectDependencies.builder(typedUuid, txnId);
      odMap.put(typedUuid, builder);
    }

    /**
     * Appends the edge's target to the dependency list of the edge's source. The edge is dropped
     * when the source's type id does not map to an IaType, when the source was not registered by
     * addObject, or when the predicate rejects the target.
     */
    public void addDependency(Edge edge, ExtendedDataTypeProvider dtp, final Predicate<Id> includeDependency) {
      final Id fromIdentifier = edge.getFrom().getId();
      final Long fromDtId = fromIdentifier.getTypeId();
      final IaType fromType = IaType.valueOfIdOrNull(fromDtId, dtp);
      final Id depIdentifier = edge.getTo().getId();
      final Long depDtId = depIdentifier.getTypeId();
      final Object depId = depIdentifier.getId();
      String depUuid = (String) edge.getTo().getId().getUuid();

      if(fromType == null) {
        return;
      }

      final TypedUuid from = new TypedUuid(fromType, (String) fromIdentifier.getUuid());
      final ObjectDependencies.Builder builder = odMap.get(from);
      if(builder == null) {
        return;
      }

      if (AppianTypeLong.DATATYPE.equals(depDtId)) {
        // We don't index deactivated or list datatypes. When indexing a relationship we need to see if it is one of these
        // two types and if so get the original non deactivated list scalar datatype uuid and if that datatype is deactivated then ignore the relationship.
        depUuid = DatatypeUtils.getOriginalQNameIfDeactivated(depUuid);
        depUuid = DatatypeUtils.getScalarQNameIfNonDeactivatedList(depUuid);
      }

      // Pass in null for the id, since we don't have access to the id for external relationships
      // None of the code which uses the non-null returned value will care even if it is present
      if(!includeDependency.apply(Id.id(depDtId, null, depUuid))){
        return;
      }

      IaType depType = IaType.valueOfId(depDtId, dtp);
      // The numeric id is kept only when the target is a datatype and the source type is in the
      // set above. The cast assumes that datatype ids are Longs.
      if(AppianTypeLong.DATATYPE.equals(depDtId) && OBJECTS_WHICH_REFERENCE_DATATYPES_BY_ID.contains(fromType)) {
        builder.add(depType, depUuid, (Long) depId, edge.getMd().getBreadcrumbs());
      } else {
        builder.add(depType, depUuid, null, edge.getMd().getBreadcrumbs());
      }
    }

    public IaPersisterUpsertData<I> build() {
      return new IaPersisterUpsertData<I>(this);
    }
  }
}
