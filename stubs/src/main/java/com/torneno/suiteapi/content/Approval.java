/* Stand-in for the server platform (not part of ix): the answer to a new content version: the ids it created. */
package com.torneno.suiteapi.content;

public class Approval {
  private final Long[] id;

  public Approval(Long[] id) {
    this.id = id;
  }

  public Long[] getId() {
    return id;
  }
}
