/* Stand-in for the server platform (not part of ix): query builder helpers. */
package com.appian.dl.query;

public final class QueryBuilderTools {
  private QueryBuilderTools() {
  }

  /** A selected field, dotted into nested records. */
  public static final class Selector {
    private final String column;

    private Selector(String column) {
      this.column = column;
    }

    public static Selector column(String column) {
      return new Selector(column);
    }

    public String getColumn() {
      return column;
    }
  }
}
