/* Stand-in for the server platform (not part of ix): the search-server repository of TypedValue records.
 * Elasticsearch is not rebuilt: records are kept in memory, per entity type, by key. Writes check the external
 * version (a version not above the stored one is a 409 version conflict); records older than the entity's
 * time-to-live are dropped. Queries filter (EQUALS, IN, and; a dotted field into a nested record list matches if any
 * element does), sort, page and project fields into dictionaries. */
package com.appian.dl.repo.es;

import com.appian.dl.query.Criteria;
import com.appian.dl.query.Filter;
import com.appian.dl.query.PagingInfo;
import com.appian.dl.query.Query;
import com.appian.dl.query.SortInfo;
import com.appian.dl.repo.Entity;
import com.appian.dl.repo.ErrorMetadata;
import com.appian.dl.repo.FailedMod;
import com.appian.dl.repo.ModUpsert;
import com.appian.dl.repo.PersistException;
import com.appian.dl.repo.PersistRequest;
import com.appian.dl.repo.PersistResult;
import com.appian.dl.repo.PersistenceMetadata;
import com.appian.dl.repo.QueryRequest;
import com.appian.dl.repo.QueryResult;
import com.appian.dl.repo.Schema;
import com.appian.dl.repo.cdt.CdtRepo;
import com.appian.es.client.ClientManager;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.NamedTypedValue;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

public class CdtRepoEsImpl implements CdtRepo {
  private final String index;
  private final Map<Long, Datatype> types = new HashMap<>();
  private final Map<Long, Store> stores = new LinkedHashMap<>();

  /**
   * numShards and clientManager are ignored: no index is created and no search server is
   * contacted, and index only names the store in error and version-conflict messages.
   */
  public CdtRepoEsImpl(String index, int numShards, ClientManager clientManager) {
    this.index = index;
  }

  /** The records of one entity type by key. */
  private static final class Store {
    private final Datatype dt;
    private final PersistenceMetadata md;
    private final Map<Object, Doc> docs = new LinkedHashMap<>();

    Store(Entity<Datatype> entity) {
      this.dt = entity.getDatatype();
      this.md = entity.getPersistenceMetadata();
    }
  }

  private static final class Doc {
    private final Object[] fields;
    private final long storedMs;

    Doc(Object[] fields, long storedMs) {
      this.fields = fields;
      this.storedMs = storedMs;
    }
  }

  @Override
  public synchronized void setSchema(Schema<Datatype> schema) {
    for (Entity<Datatype> e : schema.getEntities()) {
      types.put(e.getDatatype().getId(), e.getDatatype());
      stores.putIfAbsent(e.getDatatype().getId(), new Store(e));
    }
    for (Datatype dt : schema.getTypes()) {
      types.put(dt.getId(), dt);
    }
  }

  @Override
  public synchronized ImmutableSet<Datatype> getSchemaTypes() {
    return ImmutableSet.copyOf(types.values());
  }

  @Override
  public synchronized PersistResult<TypedValue> persist(PersistRequest<Datatype, TypedValue, TypedValue> request) {
    List<ModUpsert<Datatype, TypedValue, TypedValue>> persisted = new ArrayList<>();
    List<FailedMod<Datatype, TypedValue, TypedValue>> failed = new ArrayList<>();
    List<TypedValue> stored = new ArrayList<>();
    for (TypedValue tv : request.getUpserts()) {
      Store s = store(tv.getInstanceType());
      Object[] rec = (Object[]) normalize(tv.getValue(), s.dt.getId());
      int keyIdx = fieldIndex(s.dt, s.md.getIdPropertyName());
      if (rec[keyIdx] == null && s.md.isGeneratedId()) {
        rec[keyIdx] = UUID.randomUUID().toString();
      }
      Doc old = s.docs.get(rec[keyIdx]);
      String versionField = s.md.getVersionPropertyName();
      if (versionField != null) {
        int vIdx = fieldIndex(s.dt, versionField);
        Long current = old == null ? null : asLong(old.fields[vIdx]);
        if (s.md.isGeneratedVersion()) {
          rec[vIdx] = current == null ? 1L : current + 1;
        } else if (current != null && rec[vIdx] != null && asLong(rec[vIdx]) <= current) {
          String msg = "VersionConflictEngineException[[" + index + "][" + rec[keyIdx] + "]: version conflict, current ["
              + current + "], provided [" + rec[vIdx] + "]]";
          failed.add(new FailedMod<>(new ModUpsert<>(tv), new ErrorMetadata("409", msg, false)));
          continue;
        }
      }
      s.docs.put(rec[keyIdx], new Doc(rec, System.currentTimeMillis()));
      persisted.add(new ModUpsert<>(tv));
      stored.add(new TypedValue(s.dt.getId(), copy(rec)));
    }
    if (!failed.isEmpty()) {
      throw new PersistException(persisted, failed);
    }
    return new PersistResult<>(stored);
  }

  @Override
  public ListenableFuture<PersistResult<TypedValue>> persistAsync(
      PersistRequest<Datatype, TypedValue, TypedValue> request) {
    try {
      // persist runs on the caller's thread, so the future is already done when it is returned,
      // unlike a write sent to a search server that completes later. A PersistException becomes a
      // failed future instead of being thrown.
      return Futures.immediateFuture(persist(request));
    } catch (PersistException e) {
      return Futures.immediateFailedFuture(e);
    }
  }

  @Override
  public synchronized QueryResult<TypedValue> query(QueryRequest<Datatype, TypedValue> request) {
    Store s = store(request.getDatatype().getId());
    Query<TypedValue> q = request.getQuery();
    List<Object[]> matches = new ArrayList<>();
    for (Doc d : s.docs.values()) {
      if (matches(s.dt, d.fields, q.getCriteria())) {
        matches.add(d.fields);
      }
    }
    PagingInfo paging = q.getPagingInfo();
    Comparator<Object[]> order = (a, b) -> 0;
    for (SortInfo si : paging.getSort()) {
      int idx = fieldIndex(s.dt, si.getField());
      // Records without a value for the sort field come first when ascending and last when
      // descending, since reversed flips nullsFirst. Elasticsearch by default puts documents
      // missing the sort field last in both directions.
      Comparator<Object[]> byField = Comparator.comparing(rec -> (Comparable<Object>) rec[idx],
          Comparator.nullsFirst(Comparator.naturalOrder()));
      order = order.thenComparing(si.isAscending() ? byField : byField.reversed());
    }
    matches.sort(order);
    int from = Math.min(paging.getStartIndex(), matches.size());
    int to = paging.getBatchSize() < 0 ? matches.size() : Math.min(matches.size(), from + paging.getBatchSize());
    List<TypedValue> results = new ArrayList<>();
    for (Object[] rec : matches.subList(from, to)) {
      results.add(q.getSelection().isEmpty() ? new TypedValue(s.dt.getId(), copy(rec))
          : project(s.dt, rec, q.getSelection()));
    }
    return new QueryResult<>(matches.size(), results);
  }

  @Override
  public synchronized long count() {
    long n = 0;
    for (Long dtId : stores.keySet()) {
      n += store(dtId).docs.size();
    }
    return n;
  }

  @Override
  public synchronized void deleteData() {
    for (Store s : stores.values()) {
      s.docs.clear();
    }
  }

  @Override
  public synchronized void deleteDataByCriteria(Datatype entityType, Filter<TypedValue> filter) {
    Store s = store(entityType.getId());
    s.docs.values().removeIf(d -> matches(s.dt, d.fields, filter));
  }

  /** The store of an entity type, without the records past their time-to-live. */
  private Store store(Long dtId) {
    Store s = stores.get(dtId);
    if (s == null) {
      throw new IllegalArgumentException("Type " + dtId + " is not an entity of index " + index);
    }
    Long ttl = s.md.getTtlMsBeforeDeletion();
    if (ttl != null) {
      long oldest = System.currentTimeMillis() - ttl;
      s.docs.values().removeIf(d -> d.storedMs < oldest);
    }
    return s;
  }

  private boolean matches(Datatype dt, Object[] rec, Criteria criteria) {
    Function<String, List<Object>> values = path -> {
      List<Object> out = new ArrayList<>();
      collect(dt.getId(), rec, path.split("\\."), 0, out);
      return out;
    };
    return criteria == null || criteria.matches(values);
  }

  /** Adds every value found at path[i..] under a value of the given type; lists are walked element by element. */
  private void collect(Long typeId, Object value, String[] path, int i, List<Object> out) {
    if (value == null) {
      return;
    }
    if (i == path.length) {
      if (value instanceof Object[]) {
        out.addAll(java.util.Arrays.asList((Object[]) value));
      } else {
        out.add(value);
      }
      return;
    }
    Datatype dt = types.get(typeId);
    if (dt == null) {
      return;
    }
    if (dt.isListType()) {
      for (Object e : (Object[]) value) {
        collect(dt.getTypeof(), e, path, i, out);
      }
      return;
    }
    // A filter or dotted column naming a field the type lacks throws IllegalArgumentException
    // here, whereas an Elasticsearch term query on an unmapped field matches no documents.
    int idx = fieldIndex(dt, path[i]);
    collect(dt.getInstanceProperties()[idx].getInstanceType(), ((Object[]) value)[idx], path, i + 1, out);
  }

  /** A dictionary of the selected fields; a field dotted into a nested list gives the list of all its values. */
  private TypedValue project(Datatype dt, Object[] rec, List<String> columns) {
    Map<TypedValue, TypedValue> dictionary = new LinkedHashMap<>();
    for (String col : columns) {
      TypedValue v;
      if (col.contains(".")) {
        List<Object> values = new ArrayList<>();
        collect(dt.getId(), rec, col.split("\\."), 0, values);
        boolean strings = values.stream().allMatch(o -> o instanceof String);
        v = strings ? new TypedValue(AppianTypeLong.LIST_OF_STRING, values.toArray(new String[0]))
            : new TypedValue(AppianTypeLong.LIST, values.toArray());
      } else {
        int idx = fieldIndex(dt, col);
        v = new TypedValue(dt.getInstanceProperties()[idx].getInstanceType(), copy(rec[idx]));
      }
      dictionary.put(new TypedValue(AppianTypeLong.STRING, col), v);
    }
    return new TypedValue(AppianTypeLong.DICTIONARY, dictionary);
  }

  private static int fieldIndex(Datatype dt, String field) {
    NamedTypedValue[] fields = dt.getInstanceProperties();
    for (int i = 0; i < fields.length; i++) {
      if (fields[i].getName().equals(field)) {
        return i;
      }
    }
    throw new IllegalArgumentException("Type " + dt.getQualifiedName() + " has no field " + field);
  }

  /** A copy of a value in the stored form: integers as Long, string lists as String[], records and lists as Object[]. */
  private Object normalize(Object v, Long typeId) {
    if (v == null) {
      return null;
    }
    if (AppianTypeLong.INTEGER.equals(typeId) && v instanceof Number) {
      return ((Number) v).longValue();
    }
    if (AppianTypeLong.LIST_OF_STRING.equals(typeId)) {
      Object[] a = toArray(v);
      String[] out = new String[a.length];
      for (int i = 0; i < a.length; i++) {
        out[i] = a[i] == null ? null : a[i].toString();
      }
      return out;
    }
    Datatype dt = types.get(typeId);
    if (dt != null && dt.isListType()) {
      Object[] a = toArray(v);
      Object[] out = new Object[a.length];
      for (int i = 0; i < a.length; i++) {
        out[i] = normalize(a[i], dt.getTypeof());
      }
      return out;
    }
    if (dt != null && v instanceof Object[]) {
      NamedTypedValue[] fields = dt.getInstanceProperties();
      Object[] a = (Object[]) v;
      Object[] out = new Object[fields.length];
      for (int i = 0; i < Math.min(a.length, fields.length); i++) {
        out[i] = normalize(a[i], fields[i].getInstanceType());
      }
      return out;
    }
    return copy(v);
  }

  private static Long asLong(Object v) {
    return v == null ? null : ((Number) v).longValue();
  }

  private static Object[] toArray(Object v) {
    return v instanceof Collection ? ((Collection<?>) v).toArray() : (Object[]) v;
  }

  /** A deep copy of arrays and dates; other values are immutable. */
  private static Object copy(Object v) {
    if (v instanceof Object[]) {
      Object[] out = ((Object[]) v).clone();
      for (int i = 0; i < out.length; i++) {
        out[i] = copy(out[i]);
      }
      return out;
    }
    return v instanceof Date ? ((Date) v).clone() : v;
  }
}
