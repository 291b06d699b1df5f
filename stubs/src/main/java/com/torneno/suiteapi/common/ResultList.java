/* Stand-in for the server platform (not part of ix): the results of a batch call, with a result code per item
 * (-1 where the item was not found). The results array has the element type of the results (e.g. Content[]). */
package com.torneno.suiteapi.common;

import java.io.Serializable;

public class ResultList implements Serializable {
  private final Object[] results;
  private final Integer[] resultCodes;

  public ResultList(Object[] results, Integer[] resultCodes) {
    this.results = results;
    this.resultCodes = resultCodes;
  }

  public int getNumResults() {
    return results.length;
  }

  public Object[] getResults() {
    return results;
  }

  public Integer[] getResultCodes() {
    return resultCodes;
  }
}
