/* Stand-in for the server platform (not part of ix): a page of query results and its sort; batch size -1 is all. */
package com.appian.dl.query;

import java.util.Arrays;

public class PagingInfo {
  private final int startIndex;
  private final int batchSize;
  private final SortInfo[] sort;

  public PagingInfo(int startIndex, int batchSize, SortInfo[] sort) {
    this.startIndex = startIndex;
    this.batchSize = batchSize;
    this.sort = sort.clone();
  }

  public int getStartIndex() {
    return startIndex;
  }

  public int getBatchSize() {
    return batchSize;
  }

  public SortInfo[] getSort() {
    return sort.clone();
  }

  @Override
  public String toString() {
    return "{start=" + startIndex + ", batch=" + batchSize + ", sort=" + Arrays.toString(sort) + "}";
  }
}
