/* Stand-in for the server platform (not part of ix): a detail view of a record type, reached under its url stub. */
package com.torneno.record.domain;

import java.io.Serializable;

public class DetailViewCfg implements Serializable {
  public static final String DEFAULT_URL_STUB = "summary";

  private Long id;
  private String urlStub;

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public String getUrlStub() {
    return urlStub;
  }

  public void setUrlStub(String urlStub) {
    this.urlStub = urlStub;
  }
}
