/*
 * Runs an export analysis that only loads target objects and collects the references between them,
 * then turns those references into a graph keyed by string uuids. Target ids enter through the
 * remaining map, whose per-type sets for included types pass additions on to the
 * TargetObjectsContainer. Each ReferencesProducer populates a haul and appends its references to
 * the shared list. complete() then binds id-only targets to uuids and builds the
 * uuid-to-datatype-id map, which buildGraphWithValidReferencesOnlyWithStringUuids relies on.
 * Base-class accessors for binding state and buildGraph() throw UnsupportedOperationException.
 */
package com.torneno.ix;

import com.torneno.ix.binding.AbstractBinder;
import com.torneno.ix.binding.ExportBinderMap;
import com.torneno.ix.binding.LocalBindingMap;
import com.torneno.ix.binding.ObjectReference;
import com.torneno.ix.data.ObjectData;
import com.torneno.ix.diagnostics.Diagnostic;
import com.torneno.ix.graph.Graph;
import com.torneno.ix.graph.Id;
import com.torneno.ix.graph.Vertex;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ForwardingSet;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public final class ExtractReferencesDriver extends ExportAnalysisDriver {
    private static final Logger LOG = Logger.getLogger(ExtractReferencesDriver.class);

    /**
     * Included types get a RemainingSet that forwards additions to the target container, and all
     * other types get a BlackHoleSet.
     */
    private final LocalIdMap remaining = new LocalIdMap() {
        @Override
        protected <H extends Haul<I, U>, I, U> Set<I> createInstance(Type<H, I, U> type) {
            if (!getIncludeTypes().contains(type)) {
                return new BlackHoleSet<I>();
            }
            return new RemainingSet<H, I, U>(type);
        }
    };

    private final TargetObjectsContainer targetObjectsContainer;
    /**
     * Producers append every extracted reference here, complete() and graph building read it, and
     * resetState clears it.
     */
    private final List<ObjectReference> references;
    /**
     * Maps referenced local ids to their uuids, per type. It is set by complete() and is null
     * before that and after resetState.
     */
    private LocalBindingMap resolvedIdReferences;
    /**
     * Maps a uuid string to a datatype id for both bound reference targets and the target objects.
     * It is null until complete() runs.
     */
    private Map<String, Long> uuidToDatatypeId;

    public ExtractReferencesDriver(ServiceContext sc,
                                   AbstractBinder.CacheConfig cacheConfig,
                                   Set<Type<?, ?, ?>> includeTypes) {
        super(sc, cacheConfig, true, includeTypes);
        // The container shares this driver and an ExportBinderMap built over the same service
        // context.
        targetObjectsContainer = new TargetObjectsContainer(this, new ExportBinderMap(sc));
        references = Lists.newArrayList();
    }

    private class RemainingSet<H extends Haul<I, U>, I, U> extends ForwardingSet<I> {
        private final Type<H, I, U> type;

        public RemainingSet(Type<H, I, U> type) {
            this.type = type;
        }

        @Override
        protected Set<I> delegate() {
            // delegate() runs on every operation, so reads always see the driver's current
            // remaining set for the type.
            return get(type).getRemaining();
        }

        @Override
        public boolean add(I id) {
            // A single add goes through addAll so that both paths reach the target container.
            return addAll(Collections.singleton(id));
        }

        @Override
        public boolean addAll(Collection<? extends I> ids) {
            // Ids skip the delegate and go to the container, whose result becomes the changed
            // flag.
            return targetObjectsContainer.addTargetObjects(type, ids);
        }
    }

    /**
     * Takes target objects as full data rather than as ids, and feeds the same container that
     * remaining feeds.
     */
    public void addTargetObjects(Collection<ObjectData<Haul<Object, Object>, Object, Object, Object, Object>> targetObjectsData) {
        targetObjectsContainer.addTargetObjects(targetObjectsData);
    }

    @Override
    public LocalIdMap getRemaining() {
        return remaining;
    }

    @VisibleForTesting
    List<ObjectReference> getReferencesList() {
        return references;
    }

    @Override
    protected <H extends Haul<I, U>, I, U> Producer<I, H, U> createProducer(Type<H, I, U> type) {
        // This producer stops at reference extraction and does no id binding or property
        // registration.
        return new ReferencesProducer<H, I, U>(type);
    }

    private final class ReferencesProducer<H extends Haul<I, U>, I, U> implements Producer<I, H, U> {
        private final Type<H, I, U> type;

        private ReferencesProducer(Type<H, I, U> type) {
            this.type = type;
        }

        @Override
        public H produce(I id, U uuid) throws ProducerException {
            @SuppressWarnings("hiding")
            ExtractReferencesDriver driver = ExtractReferencesDriver.this;
            H haul = type.getHaulInstance();

            try {
                driver.getDiagnostics().addPackageDiagnostic(this.type, id, uuid,
                        new Diagnostic("Retrieving object data."));
                // The haul is populated only so that its references can be read next.
                haul.populate(getServiceManager(), getServiceContext(), id, uuid, driver);
                driver.getDiagnostics().setObjectName(type, id, haul.getName());
            } catch (Exception e) {
                throw new ProducerException(ErrorCode.IX_EXTRACT_REFERENCES_OBJECT_FAILED, type, id, uuid, e,
                        Diagnostic.Level.ERROR);
            }

            try {
                driver.getDiagnostics().addPackageDiagnostic(this.type, id, uuid,
                    new Diagnostic("Extracting object references."));
                // Both stages report the same error code, so only the diagnostic recorded before
                // each stage tells them apart.
                haul.extractReferences(getServiceContext(), id, uuid, references, driver.getDiagnostics());
            } catch (Exception e) {
                throw new ProducerException(ErrorCode.IX_EXTRACT_REFERENCES_OBJECT_FAILED, type, id, uuid, e,
                        Diagnostic.Level.ERROR);
            }
            return haul;
        }
    }

    @Override
    protected void complete() throws Exception {
        final boolean debug = LOG.isDebugEnabled();
        if (debug) {
            LOG.debug("references=" + references);
        }
        // References without a target uuid are collected by local id for binding, and the rest are
        // collected by uuid.
        LocalIdMap idMap = new LocalIdMap();
        GlobalIdMap uuidMap = new GlobalIdMap();
        for (ObjectReference reference : references) {
            if (reference.toUuid == null) {
                // The raw Type cast lets the wildcard toType reach the typed per-type accessor.
                idMap.get((Type) reference.toType).add(reference.toId);
            } else {
                uuidMap.get((Type) reference.toType).add(reference.toUuid);
            }
        }
        // Binds all id-only targets in one call. addReferencesToGraph later skips any reference
        // whose id has no entry here.
        this.resolvedIdReferences = bind(idMap);
        if (debug) {
            LOG.debug("resolvedIdReferences=" + resolvedIdReferences);
        }
        this.uuidToDatatypeId = TypeIxTypeResolver.toUuidTypeIdMap(resolvedIdReferences, uuidMap);
        // Target objects go in last, so their datatype ids replace any value computed above for
        // the same uuid.
        uuidToDatatypeId.putAll(targetObjectsContainer.getUuidToDtIdMap());
        if (debug) {
            LOG.debug("uuidToDatatypeId=" + uuidToDatatypeId);
        }
    }

    public Graph buildGraphWithValidReferencesOnlyWithStringUuids(boolean includeSelfReferences) {
        // With no target objects the result is an empty graph, even if references were collected.
        if (targetObjectsContainer.getObjects().isEmpty()) {
            return Graph.builder().build();
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("Building graph for target objects: " + targetObjectsContainer.getObjects());
        }
        Graph.GraphBuilder b = Graph.builder();

        // Each type is visited, so every target object becomes a vertex even when no reference
        // touches it.
        for (Type<?, ?, ?> type : Type.ALL_TYPES) {
            addTargetObjectsToGraph(b, type);
        }
        // Edges are added after all vertices.
        addReferencesToGraph(b, includeSelfReferences);

        return b.build();
    }

    private <H extends Haul<I, U>, I, U> void addTargetObjectsToGraph(Graph.GraphBuilder b, Type<H, I, U> type) {
        Map<I, Object> idToUuid = targetObjectsContainer.getIdToUuidMap().get(type);
        for (Map.Entry<I, Object> e : idToUuid.entrySet()) {
            Object uuid = e.getValue();
            // Uuids are compared as strings across the graph, so the stored object is converted
            // here.
            String uuidStr = uuid.toString();
            // A target uuid with no datatype id makes getTypeId throw IllegalStateException, which
            // ends the whole build.
            Long typeId = getTypeId(uuidStr, targetObjectsContainer.getUuidToDtIdMap());
            // Vertices carry the type id and the uuid string but no local id.
            Id id = Id.id(typeId, null, uuidStr);
            b.addVertex(id, getIdEquivalenceType());
        }
    }

    private void addReferencesToGraph(Graph.GraphBuilder b, boolean includeSelfReferences) {
        for (ObjectReference ref : references) {
            String fromUuidStr = ref.fromUuid.toString();

            String toUuidStr;
            // A reference without a local id uses its own uuid. Otherwise the uuid is looked up in
            // the bindings made by complete().
            if (ref.toId == null) {
                toUuidStr = ref.toUuid.toString();
            } else {
                @SuppressWarnings("unchecked")
                Object toUuid = resolvedIdReferences.get((Type<?, ?, Object>) ref.toType).get(ref.toId);
                // A local id that binding left unmapped drops the edge.
                if (toUuid == null) {
                    continue;
                }
                toUuidStr = toUuid.toString();
            }

            // Drops edges whose target has no datatype id. For example, a uuid that came neither
            // from binding nor from the target set is skipped here instead of failing in
            // getTypeId. The source uuid gets no such check, so getTypeId throws if it is missing.
            if (!uuidToDatatypeId.containsKey(toUuidStr)) {
                continue;
            }

            // Skip self references in case we don't want to include them
            if (fromUuidStr.equals(toUuidStr) && !includeSelfReferences) {
                continue;
            }

            Long fromTypeId = getTypeId(fromUuidStr, uuidToDatatypeId);
            Id from = Id.id(fromTypeId, null, fromUuidStr);
            Long toTypeId = getTypeId(toUuidStr, uuidToDatatypeId);
            // Only the target end keeps the reference's local id.
            Id to = Id.id(toTypeId, ref.toId, toUuidStr);

            // The reference's md value is passed through to the edge unchanged.
            b.addEdge(from, to, ref.md, getIdEquivalenceType());
        }
    }

    @Override
    public Vertex.IdEquivalenceType getIdEquivalenceType() {
        // This value is used for every vertex and edge the driver adds.
        return Vertex.IdEquivalenceType.IGNORE_ONLY_NON_DATATYPE_IDS;
    }

    /**
     * Fails fast and puts the whole map in the message rather than building an Id with a null type
     * id.
     */
    private static Long getTypeId(String uuid, Map<String, Long> uuidToDatatypeId) {
        Long dtId = uuidToDatatypeId.get(uuid);
        if (dtId == null) {
            throw new IllegalStateException("No datatype id for uuid [" + uuid + "]. uuidToDatatypeId="
                    + uuidToDatatypeId);
        }
        return dtId;
    }

    @Override
    public void resetState() {
        // Base state is cleared first. Both maps return to null and the container and reference
        // list are emptied, so complete() must run again before the next graph build.
        super.resetState();
        resolvedIdReferences = null;
        uuidToDatatypeId = null;
        targetObjectsContainer.clear();
        references.clear();
    }

    /* X X X  UNSUPPORTED ExportAnalysisDriver BASE CLASS METHODS  X X X */

    /**
     * @throws UnsupportedOperationException
     *             {@inheritDoc}
     */
    @Override
    public Graph buildGraph() {
        // Graphs for this driver are built only through
        // buildGraphWithValidReferencesOnlyWithStringUuids.
        throw new UnsupportedOperationException("buildGraph() is not supported for the "
                + ExtractReferencesDriver.class.getSimpleName() + ".");
    }

    /**
     * @throws UnsupportedOperationException
     *             {@inheritDoc}
     */
    @Override
    public LocalBindingMap getOmitted(boolean includeSystemObjects) {
        throw new UnsupportedOperationException("getOmitted() is not supported for the "
                + ExtractReferencesDriver.class.getSimpleName() + ".");
    }

    /**
     * @throws UnsupportedOperationException
     *             {@inheritDoc}
     */
    @Override
    public LocalBindingMap getResolved() {
        throw new UnsupportedOperationException("getResolved() is not supported for the "
                + ExtractReferencesDriver.class.getSimpleName() + ".");
    }

    /**
     * @throws UnsupportedOperationException
     *             {@inheritDoc}
     */
    @Override
    public LocalIdMap getUnresolved() {
        throw new UnsupportedOperationException("getUnresolved() is not supported for the "
                + ExtractReferencesDriver.class.getSimpleName() + ".");
    }

    /**
     * @throws UnsupportedOperationException
     *             {@inheritDoc}
     */
    @Override
    public LocalBindingMap getFullLocalBindingMap() {
        throw new UnsupportedOperationException("getFullLocalBindingMap() is not supported for the "
                + ExtractReferencesDriver.class.getSimpleName() + ".");
    }

}
