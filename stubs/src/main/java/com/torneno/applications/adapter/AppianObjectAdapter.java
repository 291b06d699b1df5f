/* Stand-in for the server platform (not part of ix): looks up objects of some types, which share one id space, and
 * answers them as application associated objects. */
package com.torneno.applications.adapter;

import com.torneno.services.ServiceContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class AppianObjectAdapter<T> {
  protected final ServiceContext sc;
  private final Set<Long> types;

  protected AppianObjectAdapter(ServiceContext sc, Long[] types) {
    this.sc = sc;
    this.types = new HashSet<>(Arrays.asList(types));
  }

  /** The object with the id; throws when there is none. */
  protected abstract T load(Long id) throws Exception;

  protected abstract Long getType(T object);

  protected abstract String getName(T object);

  /** The object with the id if it exists and has one of this adapter's types, else null. */
  public ApplicationAssociatedObject getAssociatedObject(Object id) {
    if (!(id instanceof Number)) {
      return null;
    }
    T object;
    try {
      object = load(((Number) id).longValue());
    } catch (Exception e) {
      return null;
    }
    Long type = getType(object);
    return types.contains(type) ? new ApplicationAssociatedObject(type, id, getName(object)) : null;
  }

  /** The page (by name) of the objects among the ids that exist and have one of this adapter's types. */
  public ApplicationPagingResult<ApplicationAssociatedObject> getAssociatedObjects(Set<Object> ids, ApplicationPagingConfig paging) {
    List<ApplicationAssociatedObject> found = new ArrayList<>();
    for (Object id : ids) {
      ApplicationAssociatedObject object = getAssociatedObject(id);
      if (object != null) {
        found.add(object);
      }
    }
    found.sort(Comparator.comparing(ApplicationAssociatedObject::getName, Comparator.nullsFirst(Comparator.<String>naturalOrder())));
    int from = Math.min(paging.getStartIndex(), found.size());
    int to = paging.getBatchSize() < 0 ? found.size() : Math.min(from + paging.getBatchSize(), found.size());
    return new ApplicationPagingResult<>(new ArrayList<>(found.subList(from, to)), found.size());
  }
}
