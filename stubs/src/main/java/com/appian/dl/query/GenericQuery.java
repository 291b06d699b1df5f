/* Stand-in for the server platform (not part of ix): builders of queries over TypedValue records. */
package com.appian.dl.query;

import com.torneno.suiteapi.type.TypedValue;

import java.util.Arrays;

public final class GenericQuery {
  private GenericQuery() {
  }

  public static Query.Builder<TypedValue> builder() {
    return new Query.Builder<>();
  }

  public static final class GenericBuilder {
    private GenericBuilder() {
    }

    public static final class FilterOpLiteral {
      private FilterOpLiteral() {
      }

      public static Filter<TypedValue> filter(String field, FilterOperator op, TypedValue value) {
        return new Filter<>(field, op, value, value.getValue());
      }

      public static Filter<TypedValue> eq(String field, TypedValue value) {
        return filter(field, FilterOperator.EQUALS, value);
      }
    }

    public static final class LogicalOp {
      private LogicalOp() {
      }

      public static Criteria and(Criteria... criteria) {
        return new Criteria() {
          @Override
          public boolean matches(java.util.function.Function<String, java.util.List<Object>> values) {
            return Arrays.stream(criteria).allMatch(c -> c.matches(values));
          }

          @Override
          public String toString() {
            return "and" + Arrays.toString(criteria);
          }
        };
      }
    }
  }
}
