/* Stand-in for the server platform (not part of ix): which page (a group's home page). */
package com.torneno.suiteapi.portal;

public class PageInfo {
  private final Long id;

  public PageInfo(Long id) {
    this.id = id;
  }

  public Long getId() {
    return id;
  }
}
