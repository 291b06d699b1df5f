/* Stand-in for the server platform (not part of ix): filter operators. */
package com.appian.dl.query;

public enum FilterOperator {
  EQUALS, IN
}
