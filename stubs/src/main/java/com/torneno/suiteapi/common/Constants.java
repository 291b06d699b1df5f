/* Stand-in for the server platform (not part of ix): constants of the paging calls. */
package com.torneno.suiteapi.common;

public final class Constants {
  public static final int SORT_ORDER_ASCENDING = 0;

  private Constants() {
  }
}
