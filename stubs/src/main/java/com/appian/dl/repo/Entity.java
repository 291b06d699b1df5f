/* Stand-in for the server platform (not part of ix): a stored type and how its records are keyed. */
package com.appian.dl.repo;

public interface Entity<D> {
  D getDatatype();

  PersistenceMetadata getPersistenceMetadata();
}
