/* Stand-in for the server platform (not part of ix): the read view of a datatype. */
package com.torneno.type;

import javax.xml.namespace.QName;

public interface DataType {
  Long getId();

  QName getQualifiedName();

  String getName();
}
