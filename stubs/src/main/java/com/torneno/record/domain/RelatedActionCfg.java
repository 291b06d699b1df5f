/* Stand-in for the server platform (not part of ix): a related action of a record type. */
package com.torneno.record.domain;

import java.io.Serializable;

public class RelatedActionCfg implements Serializable {
  private Long id;

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }
}
