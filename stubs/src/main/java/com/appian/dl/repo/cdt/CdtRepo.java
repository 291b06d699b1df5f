/* Stand-in for the server platform (not part of ix): a repository of TypedValue records, keyed per entity type. */
package com.appian.dl.repo.cdt;

import com.appian.dl.query.Filter;
import com.appian.dl.repo.PersistRequest;
import com.appian.dl.repo.PersistResult;
import com.appian.dl.repo.QueryRequest;
import com.appian.dl.repo.QueryResult;
import com.appian.dl.repo.Schema;
import com.google.common.util.concurrent.ListenableFuture;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.TypedValue;

import java.util.Set;

public interface CdtRepo {
  /** Sets the entities stored and the types their fields use. */
  void setSchema(Schema<Datatype> schema);

  Set<Datatype> getSchemaTypes();

  /** @throws com.appian.dl.repo.PersistException if some records failed; the others are stored */
  PersistResult<TypedValue> persist(PersistRequest<Datatype, TypedValue, TypedValue> request);

  /** Fails with a PersistException if some records failed; the others are stored. */
  ListenableFuture<PersistResult<TypedValue>> persistAsync(PersistRequest<Datatype, TypedValue, TypedValue> request);

  QueryResult<TypedValue> query(QueryRequest<Datatype, TypedValue> request);

  long count();

  void deleteData();

  void deleteDataByCriteria(Datatype entityType, Filter<TypedValue> filter);
}
