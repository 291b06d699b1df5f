/* Stand-in for the server platform (not part of ix): makes the persistence (ecore) models of datatypes. A datatype's
 * model is its XSD, kept with it: every datatype has one, under its own id. */
package com.torneno.type.config.xsd;

import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.TypeService;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class XmlDatatypeImportDriver {
  private XmlDatatypeImportDriver() {
  }

  public static Map<Datatype, Long> createAndPersistEcoreModel(Set<Datatype> datatypes, TypeService ts) {
    Map<Datatype, Long> result = new LinkedHashMap<>();
    for (Datatype dt : datatypes) {
      result.put(dt, dt.getId());
    }
    return result;
  }
}
