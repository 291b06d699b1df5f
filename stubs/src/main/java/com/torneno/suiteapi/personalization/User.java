/* Stand-in for the server platform (not part of ix): a user of the server. */
package com.torneno.suiteapi.personalization;

import java.io.Serializable;

public class User implements Serializable {
  private final String username;

  public User(String username) {
    this.username = username;
  }

  public String getUsername() {
    return username;
  }
}
