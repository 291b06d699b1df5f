/* Stand-in for the server platform (not part of ix): one page of objects and the count of all of them. */
package com.torneno.applications.adapter;

import java.util.Collection;

public class ApplicationPagingResult<T> {
  private final Collection<T> results;
  private final int totalLength;

  public ApplicationPagingResult(Collection<T> results, int totalLength) {
    this.results = results;
    this.totalLength = totalLength;
  }

  public Collection<T> getResults() {
    return results;
  }

  public int getTotalLength() {
    return totalLength;
  }

  @Override
  public String toString() {
    return totalLength + " objects, this page: " + results;
  }
}
