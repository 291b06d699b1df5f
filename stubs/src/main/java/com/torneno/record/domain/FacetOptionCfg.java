/* Stand-in for the server platform (not part of ix): a facet option of a record type field. */
package com.torneno.record.domain;

import java.io.Serializable;

public class FacetOptionCfg implements Serializable {
  private Long id;

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }
}
