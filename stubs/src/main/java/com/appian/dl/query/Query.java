/* Stand-in for the server platform (not part of ix): a query: selected fields (none = whole records), criteria, page. */
package com.appian.dl.query;

import com.google.common.collect.ImmutableList;

import java.util.Arrays;
import java.util.List;

public final class Query<V> {
  private static final PagingInfo ALL = new PagingInfo(0, -1, new SortInfo[0]);

  private final ImmutableList<String> selection;
  private final Criteria criteria;
  private final PagingInfo pagingInfo;
  private final QueryOptions options;

  private Query(Builder<V> b) {
    this.selection = ImmutableList.copyOf(b.selection);
    this.criteria = b.criteria;
    this.pagingInfo = b.pagingInfo;
    this.options = b.options;
  }

  public List<String> getSelection() {
    return selection;
  }

  /** Null matches every record. */
  public Criteria getCriteria() {
    return criteria;
  }

  public PagingInfo getPagingInfo() {
    return pagingInfo;
  }

  @Override
  public String toString() {
    return "Query{select=" + selection + ", criteria=" + criteria + ", page=" + pagingInfo + ", options=" + options + "}";
  }

  public static final class Builder<V> {
    private List<String> selection = ImmutableList.of();
    private Criteria criteria;
    private PagingInfo pagingInfo = ALL;
    private QueryOptions options;

    Builder() {
    }

    public Builder<V> select(String... columns) {
      selection = Arrays.asList(columns);
      return this;
    }

    public Builder<V> select(QueryBuilderTools.Selector selector) {
      selection = ImmutableList.of(selector.getColumn());
      return this;
    }

    public Builder<V> criteria(Criteria c) {
      criteria = c;
      return this;
    }

    public Builder<V> page(PagingInfo p) {
      pagingInfo = p;
      return this;
    }

    public Builder<V> allUnsorted() {
      pagingInfo = ALL;
      return this;
    }

    public Builder<V> singleResult() {
      pagingInfo = new PagingInfo(0, 1, new SortInfo[0]);
      return this;
    }

    public Builder<V> options(QueryOptions o) {
      options = o;
      return this;
    }

    public Query<V> build() {
      return new Query<>(this);
    }
  }
}
