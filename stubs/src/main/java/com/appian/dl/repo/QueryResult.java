/* Stand-in for the server platform (not part of ix): one page of a query and the total number of matches. */
package com.appian.dl.repo;

import java.util.List;

public class QueryResult<V> {
  private final long totalCount;
  private final List<V> results;

  public QueryResult(long totalCount, List<V> results) {
    this.totalCount = totalCount;
    this.results = results;
  }

  public long getTotalCount() {
    return totalCount;
  }

  public List<V> getResults() {
    return results;
  }
}
