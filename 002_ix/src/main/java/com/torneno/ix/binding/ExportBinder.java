/*
 * Resolves a batch of ids of one type to their unique identifiers by asking the binding service
 * registered under the type's key. The ids and the returned identifiers are then paired by array
 * position. The supplied service manager and context are wrapped together in a
 * BindingServiceManager, and the cache config goes to the parent binder. Results keep input order
 * and leave out ids whose identifier is null or empty.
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
 * Implementation of a Binding which is responsible for binding from a key to a
 * unique identifier (UUID).
 * 
 * @param <H> HAUL
 * @param <I> Id (key)
 * @param <U> Unique Identifier (UUID)
 */
public class ExportBinder<H extends Haul<I, U>, I, U> extends AbstractBinder<I, U> {
  private final Type<H, I, U> type;
  private final BindingServiceManager manager;

  public ExportBinder(Type<H, I, U> type, ServiceContext context) {
    this(type, ServiceLocator.getServiceManager(), context);
  }

  public ExportBinder(Type<H, I, U> type, ServiceManager manager, ServiceContext context) {
    // With no cache config given, the binder uses CacheConfig.NONE.
    this(type, manager, context, CacheConfig.NONE);
  }

  public ExportBinder(Type<H, I, U> type, ServiceManager manager, ServiceContext context, CacheConfig cacheConfig) {
    super(type, cacheConfig);
    this.type = type;
    this.manager = new BindingServiceManager(manager, context);
  }

  protected Type<H, I, U> getType() {
    return type;
  }

  @Override
  public Map<I, U> bind0(Collection<I> ids) {
    // LinkedHashSet drops duplicates but keeps first-seen order, so ids [a, b, a] become [a, b],
    // matching the positions the service answers for. Array.newInstance builds a correctly typed
    // array despite erasure.
    I[] idArray = new LinkedHashSet<I>(ids).toArray((I[]) Array.newInstance(type.getIdClass(), 0));
    Map<String, I[]> idMap = Collections.singletonMap(type.getKey(), idArray);
    BindingService service = this.manager.getBindingService(this.type.getKey());
    Map<String, U[]> result = service.bind(idMap);
    return createValidMap(idArray, result.get(type.getKey()));
  }

  private static <I, U> Map<I, U> createValidMap(I[] ids, U[] uuids) {
    // Pairing is positional, so differing lengths cannot be matched and are rejected.
    if (ids.length != uuids.length) {
      throw new IllegalArgumentException(
          "ids and uuids are expected to have same length; keys - " + ArrayUtils.toString(ids) + ", values - " + ArrayUtils.toString(uuids));
    }
    Map<I, U> m = new LinkedHashMap<I, U>();
    for (int i = 0; i < ids.length; i++) {
      Object u = uuids[i];
      if (u != null) {
        // Make Strings out of binary descriptors
        if (u instanceof byte[]) {
          try {
            u = new String((byte[]) u, "UTF-8");
          } catch (Exception e) {
            throw new IllegalArgumentException("uuid must be valid for encoding UTF-8");
          }
        }
        // Null ids and empty identifiers are skipped: ids [a, b] with identifiers ["x", ""] yield
        // {a=x}.
        if (ids[i] != null && !"".equals(u)) {
          m.put(ids[i], (U) u);
        }
      }
    }
    return m;
  }
}
