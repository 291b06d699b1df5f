/* Stand-in for the server platform (not part of ix): the expression engine's name domains. */
package com.torneno.core.expr;

public enum Domain {
  DEFAULT,
  /** rule inputs (ri!) */
  RI,
  /** record variables (rv!) */
  RV
}
