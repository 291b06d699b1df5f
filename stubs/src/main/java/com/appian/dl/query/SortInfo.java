/* Stand-in for the server platform (not part of ix): sort by one field. */
package com.appian.dl.query;

public final class SortInfo {
  private final String field;
  private final boolean ascending;

  private SortInfo(String field, boolean ascending) {
    this.field = field;
    this.ascending = ascending;
  }

  public static SortInfo asc(String field) {
    return new SortInfo(field, true);
  }

  public static SortInfo desc(String field) {
    return new SortInfo(field, false);
  }

  public String getField() {
    return field;
  }

  public boolean isAscending() {
    return ascending;
  }

  @Override
  public String toString() {
    return field + (ascending ? " asc" : " desc");
  }
}
