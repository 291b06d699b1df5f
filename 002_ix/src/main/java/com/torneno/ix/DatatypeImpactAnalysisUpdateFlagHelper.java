package com.torneno.ix;

import com.torneno.ix.graph.Graph;
import com.torneno.ix.graph.Vertex;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

/**
 * Helper class that analyzes which references in a Graph need to be updated because they are part
 * of an impact chain starting at deactivated datatype versions.
 */
public class DatatypeImpactAnalysisUpdateFlagHelper {
    private final Map<TypedValue, Set<Long>> impactsToDtVersionMapping;
    private final Graph g;
    private Set<TypedValue> needsUpdateObjects = Sets.newHashSet();
    private Set<Long> visitedDatatypeIds = Sets.newHashSet();

    public DatatypeImpactAnalysisUpdateFlagHelper(Graph g, Map<TypedValue, Set<Long>> impactsToDtVersionMapping) {
        this.g = g;
        this.impactsToDtVersionMapping = impactsToDtVersionMapping;
    }

    public Set<TypedValue> getIndirectReferencesThatNeedUpdate(Set<Long> deactivatedDtVersionIds) {
        Set<Long> directlyImpactedDatatypes = generateBaseDirectDatatypes(deactivatedDtVersionIds);

        for (Long directlyImpactedDatatype : directlyImpactedDatatypes) {
            calculateUpdateMapping(directlyImpactedDatatype);
        }

        return needsUpdateObjects;
    }

    /**
     * Collects the datatypes that directly reference the deactivated versions and flags them for update,
     * except deactivated versions that reference at most one datatype version.
     * @param deactivatedDtVersionIds
     * @return Set of datatype ids that directly reference a deactivated version
    */
    private Set<Long> generateBaseDirectDatatypes(Set<Long> deactivatedDtVersionIds) {
        Set<Long> directlyImpactedDatatypes = Sets.newHashSet();

        for (Long dtId : deactivatedDtVersionIds) {
            Set<Vertex> directImpacts = g.getImpacts(new TypedValue(AppianTypeLong.DATATYPE, dtId));
            for (Vertex impact : directImpacts) {
                if (AppianTypeLong.DATATYPE.equals(impact.getIdTv().getInstanceType())) {
                    Long dtImpactId = (Long) impact.getIdTv().getValue();
                    directlyImpactedDatatypes.add(dtImpactId);
                    Set<Long> dtVersions = impactsToDtVersionMapping.get(impact.getIdTv());

                    /*
                    * Flag the direct impact unless it is itself a deactivated version
                    * that references at most one datatype version.
                    */
                    if (dtVersions.size() > 1 || !deactivatedDtVersionIds.contains(dtImpactId)) {
                        needsUpdateObjects.add(impact.getIdTv());
                    }
                }
            }
        }
        return directlyImpactedDatatypes;
    }

    /*
    * Assumption: We have flagged and added all the direct
    * impacts.
    */
    private void calculateUpdateMapping(Long datatypeId) {
        TypedValue datatypeIdTv = new TypedValue(AppianTypeLong.DATATYPE, datatypeId);

        Set<Vertex> impactedObjectVertices = null;
        if (!visitedDatatypeIds.contains(datatypeId)) {
            impactedObjectVertices = g.getImpacts(datatypeIdTv);
            visitedDatatypeIds.add(datatypeId);
        }

        // already visited
        if (impactedObjectVertices == null) {
            return;
        }

        for (Vertex impactedObjectVertex : impactedObjectVertices) {
            TypedValue impactedObjectIdTv = impactedObjectVertex.getIdTv();
            Long impactedObjectId = (Long) impactedObjectIdTv.getValue();

            if (needsUpdateObjects.contains(datatypeIdTv)) {
                needsUpdateObjects.add(impactedObjectIdTv);
            }

            if (AppianTypeLong.DATATYPE.equals(impactedObjectIdTv.getInstanceType())) {
                calculateUpdateMapping(impactedObjectId);
            }
            // otherwise the impacted object is not a datatype and has no further impacts to follow
        }

    }
}
