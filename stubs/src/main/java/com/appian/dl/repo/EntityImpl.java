/* Stand-in for the server platform (not part of ix): a stored type and how its records are keyed. */
package com.appian.dl.repo;

public class EntityImpl<D> implements Entity<D> {
  private final D datatype;
  private final PersistenceMetadata persistenceMetadata;

  public EntityImpl(D datatype, PersistenceMetadata persistenceMetadata) {
    this.datatype = datatype;
    this.persistenceMetadata = persistenceMetadata;
  }

  @Override
  public D getDatatype() {
    return datatype;
  }

  @Override
  public PersistenceMetadata getPersistenceMetadata() {
    return persistenceMetadata;
  }
}
