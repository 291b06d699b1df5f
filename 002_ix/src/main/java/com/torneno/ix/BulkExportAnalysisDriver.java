/*
 * Runs an export analysis over many target objects at once and builds a graph of their references,
 * keyed by uuid strings. Ids added through getRemaining() go into a shared TargetObjectsContainer,
 * and each type's bindings use a DeferringExportBinder. complete() resolves every type's deferred
 * bindings into one map, works out a datatype id for each uuid, drops bindings whose uuid has
 * none, and writes the results back into the driver's resolved and unresolved maps.
 * buildGraphWithValidReferencesOnlyWithStringUuids then reads the state complete() left behind, so
 * it needs complete() to have run first; resetState() clears that state.
 */
package com.torneno.ix;

import com.torneno.ix.binding.AbstractBinder;
import com.torneno.ix.binding.CachingBinding;
import com.torneno.ix.binding.DeferringExportBinder;
import com.torneno.ix.binding.ExportBinderMap;
import com.torneno.ix.binding.LocalBindingMap;
import com.torneno.ix.binding.ObjectReference;
import com.torneno.ix.graph.Graph;
import com.torneno.ix.graph.Id;
import com.torneno.services.ServiceContext;
import com.google.common.collect.ForwardingSet;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public final class BulkExportAnalysisDriver extends ExportAnalysisDriver {
    private static final Logger LOG = Logger.getLogger(BulkExportAnalysisDriver.class);

    private final ExportBinderMap ebm;
    /**
     * Per-type id sets: types in the include set get a RemainingSet, and any other type gets a
     * BlackHoleSet.
     */
    private final LocalIdMap remaining;

    private final TargetObjectsContainer targetObjectsContainer;

    /**
     * Set by complete() and nulled by resetState(); the graph builder reads it to resolve each
     * reference's target id to a uuid.
     */
    private LocalBindingMap resolvedReferences;
    /**
     * Keyed by uuid string. Filled from the resolved references first and then from the
     * container's own map.
     */
    private Map<String, Long> uuidToDatatypeId;

    // Constructors
    public BulkExportAnalysisDriver(ServiceContext sc) {
        this(sc, AbstractBinder.CacheConfig.NONE, false, Type.ALL_TYPES);
    }

    public BulkExportAnalysisDriver(ServiceContext sc, AbstractBinder.CacheConfig cacheConfig, boolean bindDeactivatedDatatypes, Set<Type<?, ?, ?>> includeTypes) {
        super(sc, cacheConfig, bindDeactivatedDatatypes, includeTypes);

        ebm = new ExportBinderMap(sc);

        remaining = new LocalIdMap() {

            @Override
            protected <H extends Haul<I, U>, I, U> Set<I> createInstance(Type<H, I, U> type) {
                if (!getIncludeTypes().contains(type)) {
                    return new BlackHoleSet<I>();
                }
                return new RemainingSet<H, I, U>(type);
            }

        };

        this.targetObjectsContainer = new TargetObjectsContainer(this, ebm);
    }

    /**
     * Reads are passed to the current get(type).getRemaining() on every call, while writes go to
     * the target container, so what is added is not necessarily what a later read returns.
     */
    private class RemainingSet<H extends Haul<I, U>, I, U> extends ForwardingSet<I> {
        private final Type<H, I, U> type;

        public RemainingSet(Type<H, I, U> type) {
            this.type = type;
        }

        @Override
        protected Set<I> delegate() {
            return get(type).getRemaining();
        }

        // for ForwardingSet - must override or else things don't get added
        @Override
        public boolean add(final I id) {
            // Routing a single add through addAll gives single and bulk adds one path into the
            // container.
            return addAll(Collections.singleton(id));
        }

        @Override
        public boolean addAll(final Collection<? extends I> ids) {
            // Returns the container's answer, which serves as the usual "set changed" flag.
            return targetObjectsContainer.addTargetObjects(type, ids);
        }

    }

    @Override
    protected <H extends Haul<I, U>, I, U> CachingBinding<I, U> createBinding(Type<H, I, U> type) {
        // Every type's binding is a DeferringExportBinder; getBinding's unchecked cast depends on
        // this.
        return new DeferringExportBinder<H, I, U>(type, getServiceManager(), getServiceContext());
    }

    @Override
    public LocalIdMap getRemaining() {
        return remaining;
    }

    @Override
    protected void complete() throws Exception {
        // A fresh map is assigned before the empty check, so the field is not null after
        // complete() even when there are no targets.
        resolvedReferences = new LocalBindingMap();
        if (targetObjectsContainer.getObjects().isEmpty()) {
            return;
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("driver=" + toStringMultiline());
        }
        // Deferred bindings for every type are resolved into the same map, so later lookups by any
        // type and id share one source.
        Collection<Type<?, ?, ?>> typesToResolveFirst = Type.ALL_TYPES;
        for (Type<?, ?, ?> type : typesToResolveFirst) {
            resolveDeferredBindings(resolvedReferences, type);
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("resolvedReferences=" + resolvedReferences);
        }

        uuidToDatatypeId = TypeIxTypeResolver.toUuidTypeIdMap(resolvedReferences);
        // putAll overwrites, so the container's datatype id wins when a uuid is in both maps. For
        // example, if the references give "u1"→5 and the container gives "u1"→9, the result is 9.
        uuidToDatatypeId.putAll(targetObjectsContainer.getUuidToDtIdMap());
        if (LOG.isDebugEnabled()) {
            LOG.debug("uuidToDatatypeId=" + uuidToDatatypeId);
        }

        //remove bindings with uuids that we don't know the datatype id of, we won't include them in the graph
        boolean changed = false;
        for (Type<?, ?, ?> type : Type.ALL_TYPES) {
            // The non-short-circuit |= still visits every type after the first removal; || would
            // skip the remaining types once changed became true.
            changed |= removeBindingsWithUnknownDatatypeId(type, resolvedReferences, uuidToDatatypeId);
        }
        if (LOG.isDebugEnabled() && changed) {
            LOG.debug("resolvedReferences=" + resolvedReferences); //log this again with the bindings removed if there were any
        }

        // Runs after pruning, so ids whose uuid had no datatype id are treated as unresolved.
        for (Type<?, ?, ?> type : Type.ALL_TYPES) {
            updateDriverState(type, resolvedReferences);
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("driver=" + toStringMultiline());
        }
    }

    /**
     * Ids whose bound uuid string has no key in uuidToDatatypeId are collected during the loop and
     * removed after it, not during it. Returns true only when at least one id was removed.
     */
    private static <H extends Haul<I, U>, I, U> boolean removeBindingsWithUnknownDatatypeId(Type<H, I, U> type, LocalBindingMap bindings, Map<String, Long> uuidToDatatypeId) {
        Set<I> toRemove = new LinkedHashSet<I>();
        for (Map.Entry<I, U> e : bindings.getBindings(type).entrySet()) {
            String uuidStr = e.getValue().toString();
            if (!uuidToDatatypeId.containsKey(uuidStr)) {
                toRemove.add(e.getKey());
            }
        }
        if (toRemove.isEmpty()) {
            return false;
        }
        bindings.get(type).keySet().removeAll(toRemove);
        return true;
    }

    /**
     * Only entries whose uuid DeferringExportBinder.isDeferred reports as deferred are changed.
     * For example, with deferred ids 7 and 8 and resolvedReferences holding 7→"abc", id 7 is
     * rebound to "abc" and id 8 is added to the unresolved set. Changes are collected first and
     * applied after the loop over the resolved map's bindings.
     */
    private <H extends Haul<I, U>, I, U> void updateDriverState(Type<H, I, U> type, LocalBindingMap resolvedReferences) {
        LocalBindingMap driverResolvedMap = getResolved();
        LocalIdMap driverUnresolvedMap = getUnresolved();
        Set<I> unresolvedObjects = new LinkedHashSet<I>();
        Map<I, U> resolvedObjects = new LinkedHashMap<I, U>();
        for (Map.Entry<I, U> e : driverResolvedMap.getBindings(type).entrySet()) {
            I id = e.getKey();
            U uuid = e.getValue();
            if (DeferringExportBinder.isDeferred(type, uuid)) {
                U resolvedUuid = resolvedReferences.getBindings(type).get(id);
                if (resolvedUuid == null) {
                    unresolvedObjects.add(id);
                } else {
                    resolvedObjects.put(id, resolvedUuid);
                }
            }
        }
        driverResolvedMap.get(type).putAll(resolvedObjects);
        driverUnresolvedMap.get(type).addAll(unresolvedObjects);
    }

    @Override
    public void resetState() {
        super.resetState();
        // Nulls the state that complete() computes, so a new complete() run is needed before
        // building another graph.
        resolvedReferences = null;
        uuidToDatatypeId = null;
        targetObjectsContainer.clear();
    }

    public Graph buildGraphWithValidReferencesOnlyWithStringUuids(boolean includeSelfReferences) {
        // With no targets the method returns an empty graph without reading resolvedReferences or
        // uuidToDatatypeId.
        if (targetObjectsContainer.getObjects().isEmpty()) {
            return Graph.builder().build();
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("Building graph for target objects: " + targetObjectsContainer.getObjects());
        }
        Graph.GraphBuilder b = Graph.builder();
        // All vertices are added before any edge. Vertex datatype ids come from the container's
        // map alone, while edges use the merged map.
        for (Type<?, ?, ?> type : Type.ALL_TYPES) {
            addTargetObjectsToGraph(b, targetObjectsContainer.getIdToUuidMap(), type, targetObjectsContainer.getUuidToDtIdMap());
        }
        for (Type<?, ?, ?> type : Type.ALL_TYPES) {
            addReferencesToGraph(b, resolvedReferences, type, uuidToDatatypeId, includeSelfReferences);
        }
        return b.build();
    }

    private <H extends Haul<I, U>, I, U> DeferringExportBinder<H, I, U> getBinding(Type<H, I, U> type) {
        // This cast holds because createBinding only ever creates DeferringExportBinder instances.
        @SuppressWarnings("unchecked")
        DeferringExportBinder<H, I, U> b = (DeferringExportBinder<H, I, U>) get(type).getBinding();
        return b;
    }

    private <H extends Haul<I, U>, I, U> void resolveDeferredBindings(LocalBindingMap m, Type<H, I, U> type) {
        DeferringExportBinder<H, I, U> binder = getBinding(type);
        binder.resolveDeferredBindingsIntoMap(m);
    }

    /**
     * Adds one vertex per target uuid, with a null middle part in the Id. getTypeId throws if the
     * container's map has no datatype id for that uuid.
     */
    private <H extends Haul<I, U>, I, U> void addTargetObjectsToGraph(Graph.GraphBuilder b, LocalBindingMap targetObjects, Type<H, I, U> type, Map<String, Long> uuidToTypeId) {
        Map<I, Object> idToUuid = targetObjects.get(type);
        for (Map.Entry<I, Object> e : idToUuid.entrySet()) {
            Object uuid = e.getValue();
            String uuidStr = uuid.toString();
            Long typeId = getTypeId(uuidStr, uuidToTypeId);
            Id id = Id.id(typeId, null, uuidStr);
            b.addVertex(id, getIdEquivalenceType());
        }
    }

    private <H extends Haul<I, U>, I, U> void addReferencesToGraph(Graph.GraphBuilder b, LocalBindingMap resolvedReferences, Type<H, I, U> type, Map<String, Long> uuidToTypeId,
            boolean includeSelfReferences) {
        DeferringExportBinder<H, I, U> binder = getBinding(type);
        for (ObjectReference ref : binder.getReferences()) {
            String fromUuidStr = ref.fromUuid.toString();
            // Target ids are looked up in the shared map under the reference's own toType, not the
            // type being walked. Bindings pruned in complete() are also missing here.
            Object toUuid = resolvedReferences.get(ref.toType).get(ref.toId);
            if (toUuid == null) { // deferred case never resolved, ie. unknown id being referred to
                continue;
            }
            String toUuidStr = toUuid.toString();
            // The comparison uses uuid strings. For example, a reference from "u1" whose target
            // resolves to "u1" is dropped unless includeSelfReferences is true.
            if (fromUuidStr.equals(toUuidStr) && !includeSelfReferences) {
                continue; // don't include self-references in the graph
            }

            Long fromTypeId = getTypeId(fromUuidStr, uuidToTypeId);
            Id from = Id.id(fromTypeId, null, fromUuidStr);

            Long toTypeId = getTypeId(toUuidStr, uuidToTypeId);
            Id to = Id.id(toTypeId, null, toUuidStr);

            b.addEdge(from, to, ref.md, getIdEquivalenceType());
        }
    }

    /**
     * Throws IllegalStateException instead of returning null, and the message includes the whole
     * map to help diagnose which uuid was missing.
     */
    private static Long getTypeId(String uuid, Map<String, Long> uuidToDatatypeId) {
        Long dtId = uuidToDatatypeId.get(uuid);
        if (dtId == null) {
            throw new IllegalStateException("No datatype id for uuid [" + uuid + "]. uuidToDatatypeId=" + uuidToDatatypeId);
        }
        return dtId;
    }

}
