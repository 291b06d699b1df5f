/* Stand-in for the server platform (not part of ix): looks datatypes up by id and by qualified name. */
package com.torneno.type;

import com.torneno.suiteapi.type.Datatype;

import javax.xml.namespace.QName;

public interface ExtendedDataTypeProvider {
  /** The datatype with the id; throws InvalidTypeException when there is none. */
  Datatype getType(Long id);

  /** The active datatype with the qualified name, or null. */
  Datatype getTypeByQualifiedName(QName qualifiedName);
}
