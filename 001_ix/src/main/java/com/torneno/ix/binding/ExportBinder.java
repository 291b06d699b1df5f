/*
 * Resolves local IDs of one ix type in the exporting environment to their global IDs, using the
 * binding service registered for the type's key. The single-ID call goes through the collection
 * form. That form removes duplicates, builds an array of the type's ID class and sends a one-entry
 * map keyed by the type key. It then pairs the returned array with the input by position. IDs the
 * service cannot resolve are left out of the map, and the single-ID form turns that absence into
 * UnresolvedException.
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
 * @param <I> Local ID in export environment
 * @param <U> Global ID in export environment (also local ID in import
 *          environment)
 */
public class ExportBinder<H extends Haul<I, U>, I, U> implements Binding<I, U> {
  /**
   * Each binder builds its own manager, so services are acquired again for every ExportBinder
   * constructed.
   */
  private final BindingServiceManager manager;
  private final Type<H, I, U> type;

  public ExportBinder(Type<H, I, U> type, ServiceContext context) {
    this(type, ServiceLocator.getServiceManager(), context);
  }

  public ExportBinder(Type<H, I, U> type, ServiceManager manager, ServiceContext context) {
    this.manager = new BindingServiceManager(manager, context);
    this.type = type;
  }

  /**
   * Example: bind(7) with a service answer of {7→"u"} returns "u"; an empty answer throws
   * UnresolvedException(type, 7).
   */
  public U bind(I id) throws UnresolvedException {
    final Map<I, U> result = bind(Collections.singleton(id));

    if (result.containsKey(id)) {
      return result.get(id);
    } else {
      throw new UnresolvedException(type, id);
    }
  }

  public U bindNotNull(I id) throws UnresolvedException {
    return bind(id);
  }

  public Map<I, U> bind(Collection<I> ids) {
    final LinkedHashSet<I> idSet = new LinkedHashSet<I>(ids);
    // The LinkedHashSet keeps first-seen order and drops duplicates; Array.newInstance gives the
    // service an array of the real ID class instead of Object[].
    final I[] idArray = idSet.toArray((I[]) Array.newInstance(type.getIdClass(), idSet.size()));
    final Map<String, I[]> idMap = Collections.singletonMap(type.getKey(), idArray);
    final BindingService service = manager.getBindingService(type.getKey());
    final Map<String, U[]> result = service.bind(idMap);
    // The service's array for this key must line up by index with idArray, since createValidMap
    // pairs them by position.
    return createValidMap(idArray, result.get(type.getKey()));
  }

  /**
   * A length mismatch throws IllegalArgumentException. Null answers, null IDs and empty-string
   * answers are dropped, and byte[] answers are decoded as UTF-8 strings first. Example: ids [1,
   * 2, 3] with uuids ["a", null, ""] gives {1→"a"}.
   */
  private static <I, U> Map<I, U> createValidMap(I[] ids, U[] uuids) {
    if (ids.length != uuids.length) {
      throw new IllegalArgumentException(
          "ids and uuids are expected to have same length; keys - " + ArrayUtils.toString(ids) + ", values - " + ArrayUtils.toString(uuids));
    }

    final Map<I, U> m = new LinkedHashMap<I, U>();
    for (int i = 0; i < ids.length; i++) {
      Object u = uuids[i];
      if (u != null) {
        //converting byte array to string uuid
        if (u instanceof byte[]) {
          try {
            u = new String((byte[])u, "UTF-8");
          } catch (Exception e) {
            throw new IllegalArgumentException("uuid must be valid for encoding UTF-8");
          }
        }
        if (ids[i] != null && !"".equals(u)) {
          m.put(ids[i], (U) u);
        }
      }
    }
    return m;
  }

  /**
   * No extra null checks beyond those in bind(Collection).
   */
  public Map<I, U> bindNotNull(Collection<I> ids) {
    return bind(ids);
  }

}
