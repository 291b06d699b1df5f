/* Stand-in for the server platform (not part of ix): the comparison of a query filter. */
package com.torneno.common.query;

public enum FilterOperator {
  EQUALS,
  IN
}
