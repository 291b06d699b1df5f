/* Stand-in for the server platform (not part of ix): a condition on the records of a query. */
package com.appian.dl.query;

import java.util.List;
import java.util.function.Function;

public interface Criteria {
  /**
   * @param values gives, for a field name (dotted into nested records), every value a record holds there
   */
  boolean matches(Function<String, List<Object>> values);
}
