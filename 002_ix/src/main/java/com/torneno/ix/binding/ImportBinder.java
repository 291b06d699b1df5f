/*
 * Resolves UUIDs to local ids for one Type through the binding service registered under the type's
 * key. bind0 deduplicates the UUIDs, sends them as a one-entry map keyed by type, and pairs each
 * returned id with the UUID at the same position, so the service must answer positionally. Caching
 * is set through the base binder and defaults to none.
 */
package com.torneno.ix.binding;

import com.torneno.ix.Haul;
import com.torneno.ix.Type;
import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceManager;
import com.torneno.suiteapi.common.ServiceLocator;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;

/**
 * 
 * Implementation of a Binding which is responsible for binding from a unique
 * identifier (UUID) to an identifier (key).
 * 
 * @param <H> HAUL
 * @param <U> Unique Identifier (UUID)
 * @param <I> Id (key)
 */
public class ImportBinder<H extends Haul<I, U>, I, U> extends AbstractBinder<U, I> implements Binding<U, I> {
  private final Type<H, I, U> type;
  private final BindingServiceManager manager;

  public ImportBinder(Type<H, I, U> type, ServiceContext context) {
    this(type, ServiceLocator.getServiceManager(), context);
  }

  public ImportBinder(Type<H, I, U> type, ServiceManager manager, ServiceContext context) {
    this(type, manager, context, CacheConfig.NONE);
  }

  public ImportBinder(Type<H, I, U> type, ServiceManager manager, ServiceContext context, CacheConfig cacheConfig) {
    super(type, cacheConfig);
    this.type = type;
    this.manager = new BindingServiceManager(manager, context);
  }

  protected Type<H, I, U> getType() {
    return type;
  }

  @Override
  public Map<U, I> bind0(Collection<U> uuids) {
    // Deduplicates while keeping first-seen order, so the service is asked once per UUID.
    LinkedHashSet<U> uuidSet = new LinkedHashSet<U>(uuids);
    // Array.newInstance builds an array of the real UUID class, since a generic U[] cannot be
    // created directly and services cast it to a concrete array type.
    U[] uuidArary = uuidSet.toArray((U[]) Array.newInstance(type.getUuidClass(), uuidSet.size()));
    Map<String, U[]> uuidMap = Collections.singletonMap(type.getKey(), uuidArary);
    BindingService service = manager.getBindingService(type.getKey());
    Map<String, I[]> result = service.find(uuidMap);
    return createValidMap(uuidArary, result.get(type.getKey()));
  }

  private static <I, U> Map<U, I> createValidMap(U[] uuids, I[] ids) {
    // A length mismatch means positions cannot be paired, so the whole batch fails.
    if (ids.length != uuids.length) {
      throw new IllegalArgumentException(
          "ids and uuids are expected to have same length; keys - " + ArrayUtils.toString(ids) + ", values - " + ArrayUtils.toString(uuids));
    }
    Map<U, I> m = new LinkedHashMap<U, I>();
    for (int i = 0; i < ids.length; i++) {
      // Unresolved UUIDs are left out instead of mapped to null, and an empty-string id counts as
      // unresolved. Example: uuids [a, b, c] with ids [1, null, ""] give {a=1}.
      if (ids[i] != null && uuids[i] != null && !"".equals(ids[i])) {
        m.put(uuids[i], ids[i]);
      }
    }
    return m;
  }
}
