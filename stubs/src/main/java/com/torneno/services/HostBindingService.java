/* Stand-in for the server platform (not part of ix): what the platform's binding services have in common. Each maps
 * the local ids of its object types (by ix type key) to uuids and back, one by one, from the service that keeps the
 * objects; an unknown id or uuid maps to null. The answers are the same for every service context. */
package com.torneno.services;

import com.torneno.ix.binding.BindingService;

import java.lang.reflect.Array;
import java.util.HashMap;
import java.util.Map;

public abstract class HostBindingService implements BindingService {
  /** The uuid of the object of the type with the local id, or null. */
  protected abstract String uuid(String typeKey, Object id);

  /** The local id of the object of the type with the uuid, or null. */
  protected abstract Object id(String typeKey, String uuid);

  /** The class of the type's local ids. */
  protected Class<?> idClass(String typeKey) {
    return Long.class;
  }

  @Override
  public void setServiceContext(ServiceContext sc) {
  }

  @Override
  @SuppressWarnings("unchecked")
  public <I, U> Map<String, U[]> bind(Map<String, I[]> ids) {
    Map<String, U[]> result = new HashMap<>();
    for (Map.Entry<String, I[]> e : ids.entrySet()) {
      String[] uuids = new String[e.getValue().length];
      for (int i = 0; i < uuids.length; i++) {
        uuids[i] = uuid(e.getKey(), e.getValue()[i]);
      }
      result.put(e.getKey(), (U[]) uuids);
    }
    return result;
  }

  @Override
  @SuppressWarnings("unchecked")
  public <I, U> Map<String, I[]> find(Map<String, U[]> uuids) {
    Map<String, I[]> result = new HashMap<>();
    for (Map.Entry<String, U[]> e : uuids.entrySet()) {
      Object[] ids = (Object[]) Array.newInstance(idClass(e.getKey()), e.getValue().length);
      for (int i = 0; i < ids.length; i++) {
        ids[i] = id(e.getKey(), (String) e.getValue()[i]);
      }
      result.put(e.getKey(), (I[]) ids);
    }
    return result;
  }
}
