/* Stand-in for the server platform (not part of ix): one row of the RDBMS txn metadata log. */
package com.torneno.rdbms.hb.track;

import java.sql.Timestamp;
import java.util.Collections;
import java.util.List;

public class RdbmsTxnMetadata {
  private final long id;
  private final Timestamp ts;
  private final List<EntityMod> entityMods;

  public RdbmsTxnMetadata(long id, Timestamp ts, List<EntityMod> entityMods) {
    this.id = id;
    this.ts = ts;
    this.entityMods = Collections.unmodifiableList(entityMods);
  }

  public long getId() {
    return id;
  }

  public Timestamp getTs() {
    return ts;
  }

  public Iterable<EntityMod> getEntityMods() {
    return entityMods;
  }

  @Override
  public String toString() {
    return "RdbmsTxnMetadata[id=" + id + ", " + entityMods.size() + " mods]";
  }
}
