package com.torneno.ix.xml;

import com.torneno.common.io.VariableReplacementInputStream;
import com.torneno.ix.GlobalIdMap;
import com.torneno.ix.Haul;
import com.torneno.ix.Type;
import com.torneno.ix.binding.UnresolvedReferenceException;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.ServiceLocator;

import java.io.File;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Imports the objects of a folder under new UUIDs. Each object's original UUID maps either to a
 * value the caller gave or to a fresh random UUID, and those new UUIDs become the objects to
 * import. When the base driver asks for an object by its new UUID, the original UUID's file is
 * opened. Its content, and that of its resources, is read through a VariableReplacementInputStream
 * with the replacement map.
 */
public class TemplatedXmlImportDriver extends XmlFolderImportDriver {

  /**
   * Original id to replacement value, filled by populateRemainingObjects and then by the caller's
   * escaped entries.
   */
  private final Map<String, String> replacementMap = new HashMap<String, String>();
  /**
   * Replacement value back to original id, used to find the file for a requested UUID.
   */
  private final Map<String, String> uuidMap;

  /**
   * @param sc service context
   * @param replacementMap all the objects being replaced
   * @param file folder where XML files are stored
   */
  public TemplatedXmlImportDriver(ServiceContext sc, Map<String, String> replacementMap, File file) {
    super(ServiceLocator.getServiceManager(), sc, file, false);

    // Caller values are XML 1.0 escaped because they go into XML content; from here the parameter
    // holds the escaped copy.
    replacementMap = replacementMap.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, v -> StringEscapeUtils.escapeXml10(v.getValue())));
    populateRemainingObjects(replacementMap);
    // Built before the caller's entries are merged in, so it holds only objects found in the
    // folder. Collectors.toMap throws IllegalStateException if two originals share one replacement
    // value.
    uuidMap = this.replacementMap.entrySet().stream().collect(Collectors.toMap(Map.Entry::getValue, Map.Entry::getKey));

    this.replacementMap.putAll(replacementMap);
  }

  @Override
  public <H extends Haul<I, U>, I, U> InputStream createInputStream(Type<H, I, U> type, U uuid) throws Exception {
    return new VariableReplacementInputStream(super.createInputStream(type, getFileNameForUUID(type, uuid)), replacementMap);
  }

  @Override
  public <H extends Haul<I, U>, I, U> InputStream createResourceInputStream(Type<H, I, U> type, U uuid, String resourcePath) throws Exception {
    return new VariableReplacementInputStream(super.createResourceInputStream(type, getFileNameForUUID(type, uuid), resourcePath), replacementMap);
  }

  public Map<String, String> getObjectMapping() {
    // Swap keys and values so each original UUID maps to the UUID it is imported as
    Map<String, String> reverseMap = uuidMap.entrySet().stream().collect(Collectors.toMap(Map.Entry::getValue, Map.Entry::getKey));
    return Collections.unmodifiableMap(reverseMap);
  }

  @SuppressWarnings("unchecked")
  private <H extends Haul<I, U>, I, U> U getFileNameForUUID(Type<H, I, U> type, U uuid) throws UnresolvedReferenceException {
    // The requested UUID must be one of the new UUIDs assigned in the constructor; any other is
    // reported as an unresolved reference.
    if (!uuidMap.containsKey(uuid.toString())) {
      throw new UnresolvedReferenceException(type, uuid, null);
    }
    return (U) uuidMap.get(uuid.toString());
  }

  /**
   * Adds every object found in the folder to the remaining objects and populates the replacementMap with those objects
   *
   * @param originalMap All the user defined objects
   */
  @SuppressWarnings("unchecked")
  private <H extends Haul<I, U>, I, U> void populateRemainingObjects(Map<String, String> originalMap) {
    GlobalIdMap objectsToImport = packageAccessor.getGlobalIdMap(getFolder());
    GlobalIdMap globalIdMap = new GlobalIdMap();

    Iterator<Map.Entry<Type<?, ?, ?>, Set<?>>> nonEmptyEntries = objectsToImport.iteratorOverNonEmptyCollections();
    while (nonEmptyEntries != null && nonEmptyEntries.hasNext()) {
      Map.Entry<Type<?, ?, ?>, Set<?>> entry = nonEmptyEntries.next();
      Type<?, ?, ?> type = entry.getKey();
      for (Object object : entry.getValue()) {
        String replacementName = object.toString();

        // Example: a folder object "abc" with the caller entry abc→xyz imports as xyz; an object
        // with no entry gets a random UUID.
        if (originalMap.containsKey(replacementName)) {
          replacementMap.put(replacementName, originalMap.get(replacementName));
        } else {
          replacementMap.put(replacementName, UUID.randomUUID().toString());
        }

        // The new value is converted to the type's UUID class, so datatype values are parsed.
        U uuid = packageAccessor.getUuidFromString((Type<H, I, U>) type, replacementMap.get(replacementName));
        globalIdMap.get((Type<H, I, U>) type).add(uuid);
      }
    }
    getRemaining().addAll(globalIdMap);
  }

}
