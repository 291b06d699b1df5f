/* Stand-in for the server platform (not part of ix): records to upsert. */
package com.appian.dl.repo;

import com.google.common.collect.ImmutableList;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.TypedValue;

import java.util.List;

public final class PersistRequest<D, V, R> {
  private final ImmutableList<V> upserts;

  private PersistRequest(ImmutableList<V> upserts) {
    this.upserts = upserts;
  }

  public static Builder builder() {
    return new Builder();
  }

  public ImmutableList<V> getUpserts() {
    return upserts;
  }

  public static final class Builder {
    private final ImmutableList.Builder<TypedValue> upserts = ImmutableList.builder();

    public Builder upsert(List<TypedValue> values) {
      upserts.addAll(values);
      return this;
    }

    public Builder upsert(TypedValue value) {
      upserts.add(value);
      return this;
    }

    /** Writes are visible at once in memory, whatever the level. */
    public Builder writeVisibility(WriteVisibilityLevel level) {
      return this;
    }

    public PersistRequest<Datatype, TypedValue, TypedValue> build() {
      return new PersistRequest<>(upserts.build());
    }
  }
}
