/* Stand-in for the server platform (not part of ix): a row of the primary data source, kept by id and uuid. */
package com.torneno.rdbms.hb;

import java.io.Serializable;

public interface PersistentEntity extends Serializable {
  Long getId();

  void setId(Long id);

  String getUuid();

  void setUuid(String uuid);
}
