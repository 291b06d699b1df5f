/*
 * Resolves global IDs of one ix type to local IDs in the importing environment, using the find
 * call of the binding service registered for the type's key. The collection form removes
 * duplicates, builds an array of the type's UUID class and pairs the service's answer with it by
 * position. The single-ID form throws UnresolvedException when the result lacks the ID.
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
 * @param <I> Local ID in import environment
 * @param <U> Global ID in import environment (also local ID in export
 *          environment)
 */
public class ImportBinder<H extends Haul<I, U>, I, U> implements Binding<U, I> {
  /**
   * Each binder builds its own manager, so services are acquired again per ImportBinder.
   */
  private final BindingServiceManager manager;
  private final Type<H, I, U> type;

  public ImportBinder(Type<H, I, U> type, ServiceContext context) {
    this(type, ServiceLocator.getServiceManager(), context);
  }

  public ImportBinder(Type<H, I, U> type, ServiceManager manager, ServiceContext context) {
    this.manager = new BindingServiceManager(manager, context);
    this.type = type;
  }

  /**
   * Example: bind("a") with an answer of {"a"→4} returns 4; an empty answer throws
   * UnresolvedException(type, "a").
   */
  public I bind(U uuid) throws UnresolvedException {
    Map<U, I> result = bind(Collections.singleton(uuid));

    if (result.containsKey(uuid)) {
      return result.get(uuid);
    } else {
      throw new UnresolvedException(type, uuid);
    }
  }

  public I bindNotNull(U uuid) throws UnresolvedException {
    return bind(uuid);
  }

  public Map<U, I> bind(Collection<U> uuids) {
    LinkedHashSet<U> uuidSet = new LinkedHashSet<U>(uuids);
    // Array.newInstance with the UUID class hands the service a correctly typed array rather than
    // Object[].
    U[] uuidArary = uuidSet.toArray((U[]) Array.newInstance(type.getUuidClass(), uuidSet.size()));
    Map<String, U[]> uuidMap = Collections.singletonMap(type.getKey(), uuidArary);
    BindingService service = manager.getBindingService(type.getKey());
    Map<String, I[]> result = service.find(uuidMap);

    return createValidMap(uuidArary, result.get(type.getKey()));
  }

  /**
   * A length mismatch throws IllegalArgumentException. Pairs with a null UUID, a null ID or an
   * empty-string ID are dropped, and no byte[] decoding is done here. Example: uuids ["a", "b",
   * "c"] with ids [4, null, ""] gives {"a"→4}.
   */
  private static <I, U> Map<U, I> createValidMap(U[] uuids, I[] ids) {
    if (ids.length != uuids.length) {
      throw new IllegalArgumentException(
          "ids and uuids are expected to have same length; keys - " + ArrayUtils.toString(ids) + ", values - " + ArrayUtils.toString(uuids));
    }

    Map<U, I> m = new LinkedHashMap<U, I>();
    for (int i = 0; i < ids.length; i++) {
      if (ids[i] != null && 
          uuids[i] != null && 
          !"".equals(ids[i])) {
        m.put(uuids[i], ids[i]);
      }
    }

    return m;
  }

  /**
   * Same as bind(Collection); the collection holds global IDs despite the parameter name.
   */
  public Map<U, I> bindNotNull(Collection<U> ids) {
    return bind(ids);
  }

}
