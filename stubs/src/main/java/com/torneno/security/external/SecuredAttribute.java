/* Stand-in for the server platform (not part of ix): one credential field of a third-party system (its value is kept apart,
 * encrypted, by ExternalSystemService). */
package com.torneno.security.external;

import java.io.Serializable;

public class SecuredAttribute implements Serializable {
  private Long id;
  private Long externalSystemId;
  private String key;

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public Long getExternalSystemId() {
    return externalSystemId;
  }

  public void setExternalSystemId(Long externalSystemId) {
    this.externalSystemId = externalSystemId;
  }

  public String getKey() {
    return key;
  }

  public void setKey(String key) {
    this.key = key;
  }
}
