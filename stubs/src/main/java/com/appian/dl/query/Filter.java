/* Stand-in for the server platform (not part of ix): a field compared with a literal; a field that holds several
 * values (a field of a nested record list) matches if any of them does. */
package com.appian.dl.query;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

public class Filter<V> implements Criteria {
  private final String field;
  private final FilterOperator operator;
  private final V value;
  private final Object literal;

  Filter(String field, FilterOperator operator, V value, Object literal) {
    this.field = field;
    this.operator = operator;
    this.value = value;
    this.literal = literal;
  }

  @Override
  public boolean matches(Function<String, List<Object>> values) {
    for (Object v : values.apply(field)) {
      if (operator == FilterOperator.EQUALS ? same(v, literal) : contains(literal, v)) {
        return true;
      }
    }
    return false;
  }

  private static boolean contains(Object list, Object v) {
    if (list instanceof Collection) {
      for (Object o : (Collection<?>) list) {
        if (same(o, v)) {
          return true;
        }
      }
    } else if (list != null && list.getClass().isArray()) {
      for (int i = 0; i < Array.getLength(list); i++) {
        if (same(Array.get(list, i), v)) {
          return true;
        }
      }
    }
    return false;
  }

  /** Integral numbers are equal whatever their boxed class. */
  private static boolean same(Object a, Object b) {
    if (a instanceof Number && b instanceof Number) {
      return ((Number) a).longValue() == ((Number) b).longValue();
    }
    return Objects.equals(a, b);
  }

  @Override
  public String toString() {
    return field + " " + operator + " " + value;
  }
}
