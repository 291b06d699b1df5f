/* Stand-in for the server platform (not part of ix): one page of a read by id, the number of items available from
 * the page's start, and the bookmark where the next page starts. */
package com.torneno.common.paging;

public class ResultPageWithBookmark {
  private Object[] results = new Object[0];
  private long availableItems;
  private IdBookmark bookmark;

  public Object[] getResults() {
    return results;
  }

  public void setResults(Object[] results) {
    this.results = results;
  }

  public long getAvailableItems() {
    return availableItems;
  }

  public void setAvailableItems(long availableItems) {
    this.availableItems = availableItems;
  }

  public IdBookmark getBookmark() {
    return bookmark;
  }

  public void setBookmark(IdBookmark bookmark) {
    this.bookmark = bookmark;
  }

  public int getNumResults() {
    return results.length;
  }
}
