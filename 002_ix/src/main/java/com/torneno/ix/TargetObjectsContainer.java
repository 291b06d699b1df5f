/*
 * Collects the objects chosen as export targets. It records each object's id per type, its
 * id-to-uuid binding and a uuid-to-datatype-id map, and it also updates the driver's remaining
 * sets and binding cache. addTargetObjects with ids binds new ids through the ExportBindingMap and
 * resolves their datatype ids. Only ids with both a uuid and a datatype id are stored. The
 * ObjectData overload stores objects that are already resolved and also caches their object and
 * role map.
 */
package com.torneno.ix;

import com.torneno.ix.binding.ExportBindingMap;
import com.torneno.ix.binding.LocalBindingMap;
import com.torneno.ix.data.ObjectData;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.log4j.Logger;

class TargetObjectsContainer {

  private static final Logger LOG = Logger.getLogger(TargetObjectsContainer.class);

  private final ExportDriver driver;
  private final ExportBindingMap ebm;

  /**
   * Target ids per type; filled together with the two maps below by add, so the three stay in
   * step.
   */
  private final LocalIdMap objects;
  private final LocalBindingMap idToUuidMap;
  /**
   * Keyed by uuid string; a later add with the same uuid string replaces the datatype id.
   */
  private final Map<String, Long> uuidToDtIdMap;

  TargetObjectsContainer(ExportDriver driver, ExportBindingMap ebm) {
    this.driver = Objects.requireNonNull(driver);
    this.ebm = Objects.requireNonNull(ebm);
    this.objects = new LocalIdMap();
    this.idToUuidMap = new LocalBindingMap();
    this.uuidToDtIdMap = new LinkedHashMap<String, Long>();
  }

  LocalIdMap getObjects() {
    return objects;
  }

  LocalBindingMap getIdToUuidMap() {
    return idToUuidMap;
  }

  Map<String, Long> getUuidToDtIdMap() {
    return uuidToDtIdMap;
  }

  <H extends Haul<I, U>, I, U> void add(Type<H, I, U> type, I id, U uuid, String uuidStr, Long dtId) {
    // Adds to all three stores together; it neither touches the driver nor checks for duplicates.
    objects.get(type).add(id);
    idToUuidMap.get(type).put(id, uuid);
    uuidToDtIdMap.put(uuidStr, dtId);
  }

  /**
   * Resets only this container's stores; the driver's remaining sets and cached bindings are left
   * as they are.
   */
  void clear() {
    objects.clear();
    idToUuidMap.clear();
    uuidToDtIdMap.clear();
  }

  <H extends Haul<I, U>, I, U> boolean addTargetObjects(Type<H, I, U> type, Collection<? extends I> originalIds) {

    // Returns true only when at least one id was new to the driver's remaining set, even if none
    // of those ids resolve and get stored.
    if (originalIds.isEmpty()) {
      return false;
    }

    Set<I> ids = new LinkedHashSet<I>();
    for (I id : originalIds) {
      // The remaining set's add result filters out ids already queued, so repeat calls with the
      // same ids bind nothing and return false.
      boolean added = driver.get(type).getRemaining().add(id);
      if (added) {
        ids.add(id);
      }
    }

    if (ids.isEmpty()) {
      return false;
    }

    if (LOG.isDebugEnabled()) {
      LOG.debug("Binding target object ids: " + ids);
    }

    Map<I, U> bindings = ebm.get(type).bind(ids);

    // Wraps the bindings in a LocalBindingMap because TypeIxTypeResolver.toUuidTypeIdMap takes
    // that form.
    LocalBindingMap bindingsMap = new LocalBindingMap();
    bindingsMap.get(type).putAll(bindings);

    if (LOG.isDebugEnabled()) {
      LOG.debug("Retrieving datatype ids for: " + bindings);
    }

    Map<String, Long> uuidToDatatypeId = TypeIxTypeResolver.toUuidTypeIdMap(bindingsMap);

    // Ids stay in the driver's remaining set even when they are skipped here for lacking a uuid or
    // datatype id.
    for (I id : ids) {
      addTargetObjectIfResolved(type, id, bindings, uuidToDatatypeId);
    }

    return true;
  }

  private <H extends Haul<I, U>, I, U> void addTargetObjectIfResolved(Type<H, I, U> type, I id, Map<I, U> bindings,
      Map<String, Long> uuidToDatatypeId) {

    // An id with no binding is skipped without being recorded.
    U uuid = bindings.get(id);
    if (uuid == null) {
      return;
    }

    String uuidStr = uuid.toString();

    // Looked up by the uuid's string form, matching the keys of uuidToDatatypeId.
    Long dtId = uuidToDatatypeId.get(uuidStr);
    if (dtId == null) {
      return;
    }

    if (LOG.isDebugEnabled()) {
      LOG.debug("Adding target object: type=" + type + ", id=" + id + ", uuid=" + uuid + ", dtId=" + dtId);
    }

    // Storing comes before the driver cache, so both see the same uuid for this id.
    add(type, id, uuid, uuidStr, dtId);
    driver.cacheBinding(type, id, uuid);
  }

  void addTargetObjects(Collection<ObjectData<Haul<Object, Object>, Object, Object, Object, Object>> targetObjectsData) {
    for (ObjectData<Haul<Object, Object>, Object, Object, Object, Object> objectData : targetObjectsData) {
      addTargetObject(objectData);
    }
  }

  /**
   * Unlike the id-based overload, this adds to the remaining set without checking the result, so
   * objects already queued are still stored and cached again.
   */
  private <H extends Haul<I, U>, I, U> void addTargetObject(ObjectData<Haul<I, U>, I, U, Object, Object> objectData) {

    if (LOG.isDebugEnabled()) {
      LOG.debug("Adding target object: " + objectData);
    }

    driver.get(objectData.type).getRemaining().add(objectData.id);

    add(objectData.type, objectData.id, objectData.uuid, objectData.uuid.toString(), objectData.datatypeId);

    driver.cacheBinding(objectData.type, objectData.id, objectData.uuid);

    // Saves the object and its role map in the driver's haul data cache under the same type and
    // uuid.
    driver.getHaulDataCache().putObject(objectData.type, objectData.uuid, objectData.object);
    driver.getHaulDataCache().putRoleMap(objectData.type, objectData.uuid, objectData.roleMap);
  }
}
