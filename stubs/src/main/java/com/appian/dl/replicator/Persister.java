/* Stand-in for the server platform (not part of ix): writes objects of some types into a sink. */
package com.appian.dl.replicator;

import java.util.List;

public interface Persister<T, V, I> {
  boolean supports(Object type);

  UpsertResponse<T, I> upsert(List<TxnIdAndValue<V>> values, boolean makeChangesVisibleImmediately);

  void delete(List<TxnIdAndTypedRef<T, I>> refs, boolean makeChangesVisibleImmediately);
}
