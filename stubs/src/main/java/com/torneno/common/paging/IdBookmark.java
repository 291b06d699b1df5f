/* Stand-in for the server platform (not part of ix): where a paged read by id stopped: the next page starts after
 * this id. */
package com.torneno.common.paging;

public class IdBookmark {
  private long id;

  public IdBookmark(long id) {
    this.id = id;
  }

  public long getId() {
    return id;
  }

  /** Moves past the next id (to skip an item that cannot be read). */
  public void increment() {
    id++;
  }

  @Override
  public String toString() {
    return "IdBookmark{" + id + "}";
  }
}
