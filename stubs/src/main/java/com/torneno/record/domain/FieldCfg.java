/* Stand-in for the server platform (not part of ix): a field of a record type with its facet options. */
package com.torneno.record.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;

public class FieldCfg implements Serializable {
  private Long id;
  private List<FacetOptionCfg> facetOptions = new ArrayList<>();

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  @XmlElement(name = "facetOption")
  public List<FacetOptionCfg> getFacetOptions() {
    return facetOptions;
  }

  public void setFacetOptions(List<FacetOptionCfg> facetOptions) {
    this.facetOptions = facetOptions;
  }
}
