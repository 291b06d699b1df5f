/* Stand-in for the server platform (not part of ix): the datatypes of an imported XSD: its top-level datatypes and the
 * datatypes that the import created. */
package com.torneno.type.config.xsd;

import com.torneno.suiteapi.type.Datatype;

import java.util.Arrays;

public class InternalImportResult {
  private final Datatype[] topLevelDatatypes;
  private final Datatype[] newDatatypes;

  InternalImportResult(Datatype[] topLevelDatatypes, Datatype[] newDatatypes) {
    this.topLevelDatatypes = topLevelDatatypes;
    this.newDatatypes = newDatatypes;
  }

  public Datatype[] getTopLevelDatatypes() {
    return topLevelDatatypes;
  }

  public Datatype[] getNewDatatypes() {
    return newDatatypes;
  }

  public Long[] getNewDatatypeIds() {
    return Arrays.stream(newDatatypes).map(Datatype::getId).toArray(Long[]::new);
  }

  @Override
  public String toString() {
    return "ImportResult[top=" + Arrays.toString(topLevelDatatypes) + ", new=" + Arrays.toString(getNewDatatypeIds()) + "]";
  }
}
