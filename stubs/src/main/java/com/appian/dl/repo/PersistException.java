/* Stand-in for the server platform (not part of ix): a bulk write where some records failed; the others were written. */
package com.appian.dl.repo;

import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.TypedValue;

import java.util.List;

public class PersistException extends RuntimeException {
  private final List<ModUpsert<Datatype, TypedValue, TypedValue>> persistedMods;
  private final List<FailedMod<Datatype, TypedValue, TypedValue>> failedMods;

  public PersistException(List<ModUpsert<Datatype, TypedValue, TypedValue>> persistedMods,
      List<FailedMod<Datatype, TypedValue, TypedValue>> failedMods) {
    super(failedMods.size() + " of " + (failedMods.size() + persistedMods.size()) + " writes failed: " + failedMods);
    this.persistedMods = persistedMods;
    this.failedMods = failedMods;
  }

  public List<ModUpsert<Datatype, TypedValue, TypedValue>> getPersistedMods() {
    return persistedMods;
  }

  public List<FailedMod<Datatype, TypedValue, TypedValue>> getFailedMods() {
    return failedMods;
  }
}
