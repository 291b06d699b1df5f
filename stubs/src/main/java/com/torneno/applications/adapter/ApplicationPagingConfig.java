/* Stand-in for the server platform (not part of ix): which page of objects to answer (batch size -1: all). */
package com.torneno.applications.adapter;

public class ApplicationPagingConfig {
  private final int startIndex;
  private final int batchSize;

  public ApplicationPagingConfig(int startIndex, int batchSize) {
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
