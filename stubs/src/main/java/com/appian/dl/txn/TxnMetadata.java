/* Stand-in for the server platform (not part of ix): one logged transaction: its id, time and the objects it
 * upserted and deleted. */
package com.appian.dl.txn;

import com.appian.dl.repo.TypedRef;
import com.google.common.collect.ImmutableList;

import java.sql.Timestamp;
import java.util.List;

public final class TxnMetadata<T, I> {
  private final long id;
  private final Timestamp ts;
  private final ImmutableList<TypedRef<T, I>> upserts;
  private final ImmutableList<TypedRef<T, I>> deletes;

  public TxnMetadata(long id, Timestamp ts, List<TypedRef<T, I>> upserts, List<TypedRef<T, I>> deletes) {
    this.id = id;
    this.ts = ts;
    this.upserts = ImmutableList.copyOf(upserts);
    this.deletes = ImmutableList.copyOf(deletes);
  }

  public long getId() {
    return id;
  }

  public Timestamp getTs() {
    return ts;
  }

  public List<TypedRef<T, I>> getUpserts() {
    return upserts;
  }

  public List<TypedRef<T, I>> getDeletes() {
    return deletes;
  }

  /** The same transaction under another id (a log renumbers what is appended to it). */
  public TxnMetadata<T, I> withId(long newId) {
    return new TxnMetadata<>(newId, ts, upserts, deletes);
  }

  @Override
  public String toString() {
    return "Txn{id=" + id + ", ts=" + ts + ", upserts=" + upserts + ", deletes=" + deletes + "}";
  }
}
