/* Stand-in for the server platform (not part of ix): one table of the primary data source, in memory (no database, no
 * Hibernate). Rows by id and by uuid, ids in sequence, a given uuid kept; rows are copied in and out. Each create and update of
 * a tracked entity type is committed as one RDBMS transaction through the primary data source manager's change tracking
 * (txn metadata log + tracked-changes listeners), as the platform's Hibernate layer does. */
package com.torneno.rdbms.hb;

import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.rdbms.config.DataConfiguration;
import com.torneno.rdbms.hb.track.EntityMod;
import com.torneno.services.HostStore;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.appian.dl.txn.TxnOpType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.xml.namespace.QName;

public class EntityStore<T extends PersistentEntity> {
  private final String kind;
  private final HostStore<T> rows = new HostStore<>();
  private final Function<T, QName> trackedAs;
  protected final Supplier<String> currentUser;

  /**
   * @param kind what a row is, for messages (e.g. "record type")
   * @param trackedAs the entity type under which changes are tracked, or null for an untracked table
   * @param currentUser the user on whose behalf the services act
   */
  public EntityStore(String kind, Function<T, QName> trackedAs, Supplier<String> currentUser) {
    this.kind = kind;
    this.trackedAs = trackedAs;
    this.currentUser = currentUser;
  }

  /** Stores a new row; issues its id, keeps its uuid (or gives a new one) and sets both on the value. */
  public synchronized Long create(T value) {
    String uuid = HostStore.uuidOrNew(value.getUuid());
    if (rows.getId(uuid) != null) {
      throw new IllegalArgumentException("An object with uuid " + uuid + " already exists");
    }
    value.setId(rows.newId());
    value.setUuid(uuid);
    if (value instanceof Audited) {
      ((Audited) value).setAuditInfo(AuditInfo.created(currentUser.get()));
    }
    save(value);
    return value.getId();
  }

  /** Replaces the row with the value's id; a value without uuid keeps the stored one. */
  public synchronized void update(T value) throws ObjectNotFoundException {
    T stored = get(value.getId());
    if (value.getUuid() == null) {
      value.setUuid(stored.getUuid());
    }
    if (value instanceof Audited) {
      AuditInfo audit = ((Audited) stored).getAuditInfo();
      ((Audited) value).setAuditInfo(audit == null ? AuditInfo.created(currentUser.get()) : audit.updated(currentUser.get()));
    }
    save(value);
  }

  public synchronized T get(Long id) throws ObjectNotFoundException {
    T value = rows.get(id);
    if (value == null) {
      throw notFound(kind, id);
    }
    return value;
  }

  /** The rows with the given ids, in that order; ids without a row are left out. */
  public synchronized List<T> get(Collection<Long> ids) {
    List<T> values = new ArrayList<>();
    for (Long id : ids) {
      T value = rows.get(id);
      if (value != null) {
        values.add(value);
      }
    }
    return values;
  }

  public synchronized List<T> getAll() {
    return get(rows.getIds());
  }

  public synchronized Optional<T> find(Predicate<T> predicate) {
    return getAll().stream().filter(predicate).findFirst();
  }

  public synchronized int count() {
    return rows.getIds().size();
  }

  /** Uuids by id, for the ids that have a row. */
  public synchronized Map<Long, String> getUuidsFromIds(Long[] ids) {
    Map<Long, String> uuids = new LinkedHashMap<>();
    for (Long id : ids) {
      String uuid = rows.getUuid(id);
      if (uuid != null) {
        uuids.put(id, uuid);
      }
    }
    return uuids;
  }

  /** Ids by uuid, for the uuids that have a row. */
  public synchronized Map<String, Long> getIdsFromUuids(String[] uuids) {
    Map<String, Long> ids = new LinkedHashMap<>();
    for (String uuid : uuids) {
      Long id = rows.getId(uuid);
      if (id != null) {
        ids.put(uuid, id);
      }
    }
    return ids;
  }

  public static ObjectNotFoundException notFound(String kind, Object id) {
    return new ObjectNotFoundException(id, ErrorCode.BINDING_UNRESOLVED, kind, id);
  }

  private void save(T value) {
    rows.put(value.getId(), value.getUuid(), value);
    if (trackedAs != null) {
      DataConfiguration dc = ConfigurationFactory.getConfiguration(DataConfiguration.class);
      dc.getPrimaryDataSourceManager().getChangeTrackingListener()
          .commit(new EntityMod(trackedAs.apply(value), TxnOpType.UPSERT, value.getId(), value.getUuid()));
    }
  }
}
