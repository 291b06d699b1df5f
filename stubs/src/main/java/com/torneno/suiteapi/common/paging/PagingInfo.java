/* Stand-in for the server platform (not part of ix): which page to fetch; a batch size of -1 means all items. */
package com.torneno.suiteapi.common.paging;

import java.io.Serializable;

public class PagingInfo implements Serializable {
  private final int startIndex;
  private final int batchSize;

  public PagingInfo(int startIndex, int batchSize) {
    this.startIndex = startIndex;
    this.batchSize = batchSize;
  }

  public int getStartIndex() {
    return startIndex;
  }

  public int getBatchSize() {
    return batchSize;
  }
}
