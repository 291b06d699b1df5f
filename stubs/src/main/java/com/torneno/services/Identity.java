/* Stand-in for the server platform (not part of ix): who a service context acts for. */
package com.torneno.services;

import java.io.Serializable;

public class Identity implements Serializable {
  private final String identity;

  public Identity(String identity) {
    this.identity = identity;
  }

  /** The username. */
  public String getIdentity() {
    return identity;
  }
}
