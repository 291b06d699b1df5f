/*
 * Works out what a change to one datatype would affect. It gathers the datatype, its deactivated
 * versions and the non-system datatypes that reference any of them. It asks the
 * "ssGraphCalculator" bean for the objects that directly reference that set, then seeds an
 * ExportAnalysisDriver with those objects and runs its transport to walk indirect references
 * without writing an export. From the resulting graph and further graph-calculator lookups it
 * derives: which applications reference each direct impact, which datatype versions each impacted
 * object points at, and which indirect references need updating. All of this is packed into a
 * DatatypeImpactAnalysisDetails.
 */
package com.torneno.ix;

import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.ix.binding.AbstractBinder;
import com.torneno.ix.graph.Edge;
import com.torneno.ix.graph.Graph;
import com.torneno.ix.graph.GraphCalculator;
import com.torneno.ix.graph.Vertex;
import com.torneno.services.ServiceContext;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.NamedTypedValue;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;
import com.torneno.type.ExtendedTypeService;
import com.torneno.type.util.DatatypeUtils;
import com.google.common.base.Throwables;
import com.google.common.collect.Collections2;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class DatatypeImpactAnalysisFacade {

    /**
     * Type service used for version lookups, reverse dependencies, list-to-scalar resolution and
     * the DTE flags that choose which types the transport walks.
     */
    private final ExtendedTypeService ts;
    /**
     * Supplies the ServiceContext passed to the export driver on each call.
     */
    private final ServiceContextProvider scp;

    public DatatypeImpactAnalysisFacade(ExtendedTypeService ts,
            ServiceContextProvider scp) {

        this.ts = ts;
        this.scp = scp;

    }

    /**
     * dtId is the current version and dtName its display name; every collection built here
     * includes both it and its deactivated versions, and the steps must run in order because each
     * one feeds the next.
     */
    public DatatypeImpactAnalysisDetails calculateDatatypeImpacts(Long dtId, String dtName) {

        Set<NamedTypedValue> deactivatedVersions = getDeactivatedDataTypeObjects(dtId);
        Set<Long> allVersionsOfDtIds = Sets.newHashSet();
        allVersionsOfDtIds.add(dtId);
        Map<Long, String> dtIdToNameMapping = Maps.newHashMap();

        dtIdToNameMapping.put(dtId, dtName);

        Set<TypedValue> dtTvs = Sets.newHashSet();
        // dtTvs ends up holding the datatype, each deactivated version and each referencing
        // datatype as DATATYPE values; it drives the direct-impact lookup and seeds the transport.
        dtTvs.add(new TypedValue(AppianTypeLong.DATATYPE, dtId));
        for (NamedTypedValue ntv : deactivatedVersions) {
            Long deactivatedDtId = (Long) ntv.getValue();
            allVersionsOfDtIds.add(deactivatedDtId);
            dtIdToNameMapping.put(deactivatedDtId, ntv.getName());
            dtTvs.add(new TypedValue(AppianTypeLong.DATATYPE, deactivatedDtId));
        }

        //Get the reverse dependencies of our original datatype, and deactivated versions
        Set<Datatype> impactedDts = Sets.newHashSet();
        // Referrers are collected for every version, since an object may still depend on a
        // deactivated one.
        for (Long dtVersionId : allVersionsOfDtIds) {
            impactedDts.addAll(getImpactDatatypes(dtVersionId));
        }

        // Referencing datatypes are added to dtTvs so that objects using them also count as direct
        // impacts.
        for (Datatype impactedDt : impactedDts) {
            Long impactedDtId = impactedDt.getId();
            dtIdToNameMapping.put(impactedDtId, impactedDt.getName());
            dtTvs.add(new TypedValue(AppianTypeLong.DATATYPE, impactedDtId));
        }

        GraphCalculator gc = ApplicationContextHolder.getBean("ssGraphCalculator", GraphCalculator.class);
        Set<Edge> directImpacts = gc.getDirectImpacts(dtTvs);
        // Guava's transform returns a lazy view, so each iteration re-applies Edge.selectFrom and
        // Vertex.idToTypedValue to the source vertex of each edge.
        Collection<TypedValue> directImpactsTvs = Collections2.transform(
                Collections2.transform(directImpacts, Edge.selectFrom()), Vertex.idToTypedValue());

        // Keyed by source id; a source on several edges keeps the uuid from the last edge
        // iterated.
        Map<TypedValue, String> tvToUuidMapping = Maps.newHashMapWithExpectedSize(directImpacts.size());

        for (Edge directImpact : directImpacts) {
            Vertex vertex = directImpact.getFrom();
            String uuid = (String) vertex.getUuidTv().getValue();
            TypedValue id = vertex.getIdTv();
            tvToUuidMapping.put(id, uuid);
        }

        ServiceContext sc = scp.get();

        // The driver binds deactivated datatypes and only walks the types whose DTE flag is off,
        // as chosen by getTypesToIncludeInUpdateAll.
        ExportDriver driver = new ExportAnalysisDriver(sc, AbstractBinder.CacheConfig.NONE,
                true /* bindDeactivatedDatatypes */, getTypesToIncludeInUpdateAll());

        // Add dtIds to graph walk to find indirect references
        addTvs(driver.getRemaining(), directImpactsTvs);
        // With dtId 10, deactivated version 7 and referencing datatype 20, the filter passes 10
        // and 20 and drops 7; everything is queued before the transport runs.
        addTvs(driver.getRemaining(), Sets.filter(dtTvs, // not the deactivated versions: they cannot be read for export
                tv -> dtId.equals(tv.getValue()) || !allVersionsOfDtIds.contains(tv.getValue())));

        // This is effectively Update All but without producing a zip.
        runTransport(driver);

        // Calculate the applications that reference each direct impact.
        Set<TypedValue> impactsTvs = new LinkedHashSet<TypedValue>();
        // The insertion order of the direct impacts is kept for the application lookup.
        impactsTvs.addAll(directImpactsTvs);
        Set<Edge> appsForImpacts = gc.getDirectImpacts(impactsTvs,
                Arrays.asList(new Long[] { AppianTypeLong.APPLICATION }));

        Map<TypedValue, Set<TypedValue>> iaGraph = new LinkedHashMap<TypedValue, Set<TypedValue>>();

        Set<Long> appIds = Sets.newHashSet();

        // iaGraph groups edges by their target, so each direct impact maps to the applications
        // that reference it in first-seen order; appIds collects every such application.
        for (Edge appImpactEdge : appsForImpacts) {
            TypedValue to = appImpactEdge.getTo().getIdTv();
            TypedValue fromApp = appImpactEdge.getFrom().getIdTv();
            Set<TypedValue> impactsForObject = iaGraph.get(to);
            if (impactsForObject == null) {
                impactsForObject = new LinkedHashSet<TypedValue>();
                iaGraph.put(to, impactsForObject);
            }
            impactsForObject.add(fromApp);
            appIds.add((Long) fromApp.getValue());
        }

        // The graph is read only after runTransport has walked the seeded objects.
        Graph graphFromIx = driver.buildGraph();
        Set<Edge> impactEdgesFromIx = graphFromIx.getEdges();

        // Map of each direct & indirect impact to the datatype versions it references
        Map<TypedValue, Set<Long>> impactsToDtVersionMapping = getImpactsToDtVersionMapping(allVersionsOfDtIds,
                impactEdgesFromIx, dtTvs);

        DatatypeImpactAnalysisUpdateFlagHelper updateHelper = new DatatypeImpactAnalysisUpdateFlagHelper(graphFromIx,
                impactsToDtVersionMapping);

        // all Versions of dtIds excluding the latest version
        Set<Long> deactivatedDtIds = Sets.newHashSet(allVersionsOfDtIds);
        // The current id is removed, leaving only deactivated versions; this set is empty when
        // none exist.
        deactivatedDtIds.remove(dtId);
        Set<TypedValue> indirectReferencesThatNeedUpdate = updateHelper
                .getIndirectReferencesThatNeedUpdate(deactivatedDtIds);

        // Assemble final datatype impact analysis details.
        DatatypeImpactAnalysisDetails dtIaDetails = new DatatypeImpactAnalysisDetails();
        dtIaDetails.setAllVersionsOfDtIds(allVersionsOfDtIds);
        dtIaDetails.setDtIdToNameMapping(dtIdToNameMapping);
        dtIaDetails.setDirectImpacts(directImpactsTvs);
        dtIaDetails.setIaGraph(iaGraph);
        dtIaDetails.setImpactsToDtVersionMapping(impactsToDtVersionMapping);
        dtIaDetails.setImpactsIdToUuidMapping(tvToUuidMapping);
        dtIaDetails.setIndirectReferencesThatNeedUpdate(indirectReferencesThatNeedUpdate);
        dtIaDetails.setAppIds(appIds);

        return dtIaDetails;

    }

    /**
     * A type is walked only when its DTE flag is off; with all four flags on the set is empty and
     * the driver drops every id added to its remaining map.
     */
    private Set<Type<?, ?, ?>> getTypesToIncludeInUpdateAll() {
        Set<Type<?, ?, ?>> typesToIncludeInUpdateAll = new HashSet<Type<?, ?, ?>>();

        if (!ts.isDTEEnabledForDataStores()) {
            typesToIncludeInUpdateAll.add(Type.DATA_STORE);
        }

        if (!ts.isDTEEnabledForDataTypes()) {
            typesToIncludeInUpdateAll.add(Type.DATATYPE);
        }

        if (!ts.isDTEEnabledForRules()) {
            typesToIncludeInUpdateAll.add(Type.CONTENT);
        }

        if (!ts.isDTEEnabledForProcessModels()) {
            typesToIncludeInUpdateAll.add(Type.PROCESS_MODEL);
        }
        return typesToIncludeInUpdateAll;
    }

    /**
     * For each graph edge whose target is a datatype, the source object's entry records datatype
     * ids, and ids in dtIds take precedence over others. Example with dtIds {10, 7}: object X
     * first sees 99, giving {99}; then it sees 7, and because 7 is tracked while {99} is not, the
     * entry is reset to {7}; a later edge to 99 is skipped because {7} holds only tracked ids. Two
     * untracked ids, 99 then 55, accumulate as {99, 55}.
     */
    private Map<TypedValue, Set<Long>> getImpactsToDtVersionMapping(Set<Long> dtIds,
            Set<Edge> impactEdgesFromIx,
            Set<TypedValue> dtTvs) {

        Map<TypedValue, Set<Long>> impactsToDtVersionMapping = Maps.newHashMap();

        for (Edge edge : impactEdgesFromIx) {
            TypedValue dependencyTv = edge.getTo().getIdTv();

            if (dependencyTv.getInstanceType() == AppianTypeLong.DATATYPE) {
                Long dependencyDtId = (Long) dependencyTv.getValue();

                TypedValue impactIdTv = edge.getFrom().getIdTv();

                Set<Long> impactToDtVersions = impactsToDtVersionMapping.get(impactIdTv);

                // If we have already occupied this map with an item but this item contains incompatible datatype
                // versionIds, (we have a location that references multiple versions of a dt) overwrite the old entry
                // with a datatype id referencing set that contains only our new datatypeId
                if (impactToDtVersions == null
                        || (dtIds.contains(dependencyDtId) && !dtIds.containsAll(impactToDtVersions))) {

                    impactToDtVersions = Sets.newHashSet();
                }

                // Keep an existing entry of tracked versions when the dependency is not one of them
                if (impactToDtVersions.size() != 0 && !dtIds.contains(dependencyDtId)
                        && dtIds.containsAll(impactToDtVersions)) {
                    // This keeps an entry of tracked versions from being mixed with unrelated
                    // datatypes.
                    continue;
                }

                // Gets scalar MDT dtId, ie. if dtId is a list of an MDT,
                // then add the scalar MDT instead.
                Long scalarId = dependencyDtId;
                // The scalar id is recorded so that a list and its scalar type map to one entry.
                com.torneno.suiteapi.type.Datatype dependencyDt = ts.getType(dependencyDtId);
                if (dependencyDt.isListType()) {
                    scalarId = dependencyDt.getTypeof();
                }

                impactToDtVersions.add(scalarId);
                impactsToDtVersionMapping.put(impactIdTv, impactToDtVersions);
            }
        }

        return impactsToDtVersionMapping;
    }

    /**
     * Pairs each deactivated version id with the name from its own type record, in the order the
     * service returns them.
     */
    private Set<NamedTypedValue> getDeactivatedDataTypeObjects(Long dtId) {
        Set<NamedTypedValue> deactivatedDataTypeObjects = new LinkedHashSet<NamedTypedValue>();

        for (Long deactivatedVersion : ts.getDeactivatedVersions(dtId)) {
            Datatype dt = ts.getType(deactivatedVersion);
            NamedTypedValue deactivated = new NamedTypedValue(dt.getName(), AppianTypeLong.DATATYPE, deactivatedVersion);
            deactivatedDataTypeObjects.add(deactivated);
        }
        return deactivatedDataTypeObjects;
    }

    /**
     * Reverse dependencies are filtered: system types, types with flag 16 or 64, anonymous types
     * and key types are skipped. A deactivated referrer is replaced by its active type, or skipped
     * when there is none. A list type is replaced by its scalar, so the LinkedHashSet merges a
     * list and its scalar into one entry.
     */
    private Set<Datatype> getImpactDatatypes(Long dtId) {
        // Reverse Dependencies
        Long[] impactsDtIds = ts.getReferencingTypeIds(dtId, 0);

        Datatype[] impactsDts = ts.getTypes(impactsDtIds);

        Set<Datatype> result = new LinkedHashSet<Datatype>();
        for (Datatype dt : impactsDts) {
            if (dt.isSystemType() || dt.hasFlag(16) || dt.hasFlag(64)
                    || DatatypeUtils.isAnonymousType(dt) || DatatypeUtils.isKeyType(dt)) {
                continue;
            }
            if (DatatypeUtils.isDeactivated(dt)) {
                dt = DatatypeUtils.getActiveTypeForDeactivatedType(dt, ts);
                if (dt == null) {
                    continue;
                }
            }
            if (dt.isListType()) {
                Datatype scalar = ts.getType(dt.getTypeof());
                result.add(scalar);
            }
            else {
                result.add(dt);
            }
        }
        return result;
    }

    /**
     * Each value goes into the driver's remaining set for the IX type resolved from the value's
     * instance type.
     */
    private static void addTvs(LocalIdMap lim, Iterable<? extends TypedValue> tvs) {
        for (TypedValue impactTv : tvs) {
            Type ixType = TypeIxTypeResolver.getIxType(impactTv.getInstanceType());
            lim.get(ixType).add(impactTv.getValue());
        }
    }

    /**
     * A checked AppianException becomes AppianRuntimeException; any other exception is passed to
     * Throwables.propagate.
     */
    private void runTransport(ExportDriver exportDriver) {
        try {
            exportDriver.runTransport();
        } catch (AppianException e) {
            throw new AppianRuntimeException(e);
        } catch (Exception e) {
            Throwables.propagate(e);
        }
    }
}
