/* Stand-in for the server platform (not part of ix): one page of results. The results array has the element type
 * of the results (e.g. Application[]), as callers cast it. */
package com.torneno.suiteapi.common;

import java.io.Serializable;

public class ResultPage implements Serializable {
  private final Object[] results;

  public ResultPage(Object[] results) {
    this.results = results;
  }

  public Object[] getResults() {
    return results;
  }
}
