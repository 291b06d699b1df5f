/* Stand-in for the server platform (not part of ix): builds a repository schema. */
package com.appian.dl.repo.cdt;

import com.appian.dl.repo.Entity;
import com.appian.dl.repo.Schema;
import com.torneno.suiteapi.type.Datatype;

public final class CdtSchemaBuilder {
  private final Schema.Builder builder = Schema.builder();

  private CdtSchemaBuilder() {
  }

  public static CdtSchemaBuilder make() {
    return new CdtSchemaBuilder();
  }

  public CdtSchemaBuilder addEntity(Entity<Datatype> entity) {
    builder.addEntities(entity);
    return this;
  }

  public CdtSchemaBuilder addType(Datatype type) {
    builder.addTypes(type);
    return this;
  }

  public Schema<Datatype> build() {
    return builder.build();
  }
}
