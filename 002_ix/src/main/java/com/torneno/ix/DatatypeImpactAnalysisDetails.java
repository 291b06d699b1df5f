/*
 * Holds the results of a datatype impact analysis as plain fields that start out null. Each setter
 * stores the reference it is given and each getter returns that same reference, with no copying or
 * checks, so callers share and may change the collections.
 */
package com.torneno.ix;

import com.torneno.suiteapi.type.TypedValue;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public class DatatypeImpactAnalysisDetails {

  /**
   * Datatype ids, a set of Long values.
   */
  private Set<Long> allVersionsOfDtIds;

  /**
   * Keys are datatype ids and values are names.
   */
  private Map<Long, String> dtIdToNameMapping;

  private Collection<TypedValue> directImpacts;

  // Mutually recursive between some TypedValue and some Collection<TypedValue>
  private Map<TypedValue, Set<TypedValue>> iaGraph;

  // Maps IDs of impacts to the DT versions they impact
  private Map<TypedValue, Set<Long>> impactsToDtVersionMapping;

  /**
   * Keys are impact values and values are their uuid strings.
   */
  private Map<TypedValue, String> impactsIdToUuidMapping;

  //Set of Indirect references that need to be updated if a datatype requires references
  private Set<TypedValue> indirectReferencesThatNeedUpdate;

  //AppIds accessible to user
  private Set<Long> appIds;

  public Set<Long> getAllVersionsOfDtIds() {
    return allVersionsOfDtIds;
  }

  public void setAllVersionsOfDtIds(Set<Long> allVersionsOfDtIds) {
    this.allVersionsOfDtIds = allVersionsOfDtIds;
  }

  public Map<Long, String> getDtIdToNameMapping() {
    return dtIdToNameMapping;
  }

  /**
   * The argument is stored as the id-to-name map, keyed by Long, whatever its parameter name says.
   */
  public void setDtIdToNameMapping(Map<Long, String> dtNameToIdMapping) {
    this.dtIdToNameMapping = dtNameToIdMapping;
  }

  public Collection<TypedValue> getDirectImpacts() {
    return directImpacts;
  }

  public void setDirectImpacts(Collection<TypedValue> directImpacts) {
    this.directImpacts = directImpacts;
  }

  public Map<TypedValue, Set<TypedValue>> getIaGraph() {
    return iaGraph;
  }

  public void setIaGraph(Map<TypedValue, Set<TypedValue>> iaGraph) {
    this.iaGraph = iaGraph;
  }

  public Map<TypedValue, Set<Long>> getImpactsToDtVersionMapping() {
    return impactsToDtVersionMapping;
  }

  public void setImpactsToDtVersionMapping(Map<TypedValue, Set<Long>> impactsToDtVersionMapping) {
    this.impactsToDtVersionMapping = impactsToDtVersionMapping;
  }

  public Map<TypedValue, String> getImpactsIdToUuidMapping() {
    return impactsIdToUuidMapping;
  }

  public void setImpactsIdToUuidMapping(Map<TypedValue, String> impactsIdToUuidMapping) {
    this.impactsIdToUuidMapping = impactsIdToUuidMapping;
  }

  public Set<TypedValue> getIndirectReferencesThatNeedUpdate() {
    return indirectReferencesThatNeedUpdate;
  }

  /**
   * The argument is a set, stored as-is, despite its parameter name.
   */
  public void setIndirectReferencesThatNeedUpdate(Set<TypedValue> indirectReferenceUpdateMap) {
    this.indirectReferencesThatNeedUpdate = indirectReferenceUpdateMap;
  }

  public Set<Long> getAppIds() {
    return appIds;
  }

  public void setAppIds(Set<Long> appIds) {
    this.appIds = appIds;
  }
}
