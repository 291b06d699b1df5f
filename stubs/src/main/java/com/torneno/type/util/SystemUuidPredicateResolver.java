/* Stand-in for the server platform (not part of ix): tells whether a uuid names a system object of a type (system
 * objects are not indexed): datatypes in the system namespaces, other objects with a "SYSTEM_" uuid. */
package com.torneno.type.util;

import com.torneno.suiteapi.type.Datatype;
import com.torneno.type.AppianTypeLong;
import com.torneno.type.ExtendedDataTypeProvider;
import com.google.common.base.Predicate;

import javax.xml.namespace.QName;

public final class SystemUuidPredicateResolver {
  private SystemUuidPredicateResolver() {
  }

  public static Predicate<String> get(Long typeId, ExtendedDataTypeProvider dtp) {
    if (AppianTypeLong.DATATYPE.equals(typeId)) {
      return uuid -> {
        Datatype dt = dtp.getTypeByQualifiedName(QName.valueOf(uuid));
        return dt != null && dt.isSystemType();
      };
    }
    return uuid -> uuid != null && uuid.startsWith("SYSTEM_");
  }
}
