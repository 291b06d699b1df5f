/* Stand-in for the server platform (not part of ix): a query against one entity of a repository. */
package com.appian.dl.repo;

import com.appian.dl.query.Query;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.TypedValue;

import java.util.TimeZone;

public final class QueryRequest<D, V> {
  private final D datatype;
  private final Query<V> query;

  private QueryRequest(D datatype, Query<V> query) {
    this.datatype = datatype;
    this.query = query;
  }

  public static Builder request(Datatype datatype, Query<TypedValue> query) {
    return new Builder(datatype, query);
  }

  public D getDatatype() {
    return datatype;
  }

  public Query<V> getQuery() {
    return query;
  }

  public static final class Builder {
    private final Datatype datatype;
    private final Query<TypedValue> query;

    private Builder(Datatype datatype, Query<TypedValue> query) {
      this.datatype = datatype;
      this.query = query;
    }

    /** Values are compared as stored, so the time zone changes nothing in memory. */
    public Builder timeZone(TimeZone tz) {
      return this;
    }

    public QueryRequest<Datatype, TypedValue> build() {
      return new QueryRequest<>(datatype, query);
    }
  }
}
