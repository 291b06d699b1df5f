/*
 * Holds the state shared by hauls during one export or import. This includes cached objects and
 * role maps per type and uuid, locked target and dependent objects that map uuid to id per type,
 * and a finalizer status per type. It also holds a publish state and a set of created type ids.
 * Each typed accessor first selects the map for the given type and then reads or writes by uuid.
 * Callers such as a haul's populate use getObject to avoid querying a service again.
 */
package com.torneno.ix.data;

import com.torneno.ix.CachingImportFinalizer.ImportFinalizerStatus;
import com.torneno.ix.GlobalIdMapTypeMap;
import com.torneno.ix.Haul;
import com.torneno.ix.Type;
import com.torneno.ix.binding.GlobalBindingMap;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * A Store for various state kept on a haul during Export/Import operations.
 */
public class HaulDataCache 
{
  // Map to store objects to avoid duplicating queries or parsing operations
  private final PublishState publishState = new PublishState();
  /**
   * Each entry is stored as a plain Object, so readers of getObject must cast it to the type they
   * expect.
   */
  private final GlobalIdMapTypeMap<Object> objects = new GlobalIdMapTypeMap<Object>();
  
  // Map to role maps (vs parent object)
  private final GlobalIdMapTypeMap<Object> roleMaps = new GlobalIdMapTypeMap<Object>();
  
  /**
   * Maps a uuid to a local id for each type, with separate maps for targets and for dependents.
   */
  private final GlobalBindingMap lockedTargetObjects = new GlobalBindingMap();
  private final GlobalBindingMap lockedDependentObjects = new GlobalBindingMap();
  /**
   * Records how far the import finalizer got for each type.
   */
  private final Map<Type<?, ?, ?>, ImportFinalizerStatus> finalizerStatusMap = new HashMap<>();
  private final Set<Long> allTypeIdsCreated;

  public HaulDataCache() {
	  //Pre-fill this map, to make sure that each type has a non-null status.
	  for ( Type<?,?,?> type : Type.ALL_TYPES){
		  // Every type in ALL_TYPES starts as NOT_ATTEMPTED with an empty Optional. Together with
		  // the null check in the setter, the status for these types can never be null.
		  finalizerStatusMap.put(type, new ImportFinalizerStatus(ImportFinalizerStatus.Result.NOT_ATTEMPTED, Optional.empty()));
	  }
	  // The set is returned directly by its getter, so callers add to this same instance.
	  allTypeIdsCreated = new HashSet<Long>();
  }

  public PublishState getPublishState() {
    return publishState;
  }
  
  public GlobalIdMapTypeMap<Object> getObjects() {
    return objects;   
  }

  public <H extends Haul< I, U >, I, U> Object getObject(Type<H, I, U> type, U uuid) {
    return objects.get(type).get(uuid);  
  }
  
  public <H extends Haul< I, U >, I, U> void putObject(Type<H, I, U> type, U uuid, Object o) {
    // Putting an object under a uuid that is already present replaces the earlier object for that
    // type.
    objects.get(type).put(uuid, o);
  }
  
  public GlobalIdMapTypeMap<Object> getRoleMaps() {
    return roleMaps;   
  }

  public <H extends Haul< I, U >, I, U> Object getRoleMap(Type<H, I, U> type, U uuid) {
    return roleMaps.get(type).get(uuid);  
  }
  
  public <H extends Haul< I, U >, I, U> void putRoleMap(Type<H, I, U> type, U uuid, Object o) {
    roleMaps.get(type).put(uuid, o);
  }  
  
  public <H extends Haul< I, U >, I, U> Map< U, I > getLockedTargetObjects(Type<H,I,U> type) {
    return lockedTargetObjects.get(type);
  }
  
  public <H extends Haul< I, U >, I, U> void putLockedTargetObject(Type<H, I, U> type, U uuid, I id) {
    lockedTargetObjects.get(type).put(uuid, id);
  }

  public <H extends Haul< I, U >, I, U> Map< U, I > getLockedDependentObjects(Type<H,I,U> type) {
    return lockedDependentObjects.get(type);
  }
  
  public <H extends Haul< I, U >, I, U> void putLockedDependentObject(Type<H, I, U> type, U uuid, I id) {
    lockedDependentObjects.get(type).put(uuid, id);
  }
  
  public void setImportFinalizerStatus( Type< ?, ?, ?> type, ImportFinalizerStatus status){
	  // Rejecting null keeps the rule that every type has a non-null status.
	  Objects.requireNonNull(status);
	  finalizerStatusMap.put(type, status);
  }
  
  public ImportFinalizerStatus getImportFinalizerStatus(Type<?, ?, ?> type){
	  // The result is null only for a type that is outside ALL_TYPES and has never been set.
	  return finalizerStatusMap.get(type);
  }
  
  public Set<Long> getAllTypeIdsCreated() {
	    return allTypeIdsCreated;	
	  }
  
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    
    sb
      .append("HaulDataCache[")
        .append("numObjects=").append(objects.size())
      .append(", numRoleMaps=").append(roleMaps.size())
      .append(", ").append(publishState)
      .append(", numLockedTargetObjects=").append(lockedTargetObjects.size())
      .append(", numLockedDependentObjects=").append(lockedDependentObjects.size())
      .append("]");
    
    return sb.toString();      
  }
}
