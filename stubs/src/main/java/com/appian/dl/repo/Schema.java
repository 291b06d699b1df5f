/* Stand-in for the server platform (not part of ix): the entities of a repository and the types their fields use. */
package com.appian.dl.repo;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.torneno.suiteapi.type.Datatype;

import java.util.Arrays;

public final class Schema<D> {
  private final ImmutableList<Entity<D>> entities;
  private final ImmutableSet<D> types;

  private Schema(ImmutableList<Entity<D>> entities, ImmutableSet<D> types) {
    this.entities = entities;
    this.types = types;
  }

  public static Builder builder() {
    return new Builder();
  }

  public ImmutableList<Entity<D>> getEntities() {
    return entities;
  }

  public ImmutableSet<D> getTypes() {
    return types;
  }

  public static final class Builder {
    private final ImmutableList.Builder<Entity<Datatype>> entities = ImmutableList.builder();
    private final ImmutableSet.Builder<Datatype> types = ImmutableSet.builder();

    @SafeVarargs
    public final Builder addEntities(Entity<Datatype>... es) {
      entities.addAll(Arrays.asList(es));
      return this;
    }

    public Builder addTypes(Datatype... dts) {
      types.addAll(Arrays.asList(dts));
      return this;
    }

    public Schema<Datatype> build() {
      return new Schema<>(entities.build(), types.build());
    }
  }
}
