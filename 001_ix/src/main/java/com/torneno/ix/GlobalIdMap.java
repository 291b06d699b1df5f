package com.torneno.ix;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Provides a map of sets of uuids for every object type.
 * see {@link com.torneno.ix.Type}.
 * E.g. <pre><code>
 *   GlobalIdMap globalIdMap = new GlobalIdMap();
 *   globalIdMap.get(Type.USER).add("e7b8c4u8a6-7nds-9qw8-34ed-87234jugfh32");
 *   Set<UUID> users = globalIdMap.get(Type.USER);
 *   System.out.println(users.size());
 *   //prints "1".
 * </code></pre>
 */
public class GlobalIdMap extends AbstractCollectionTypeMap<Set<?>> {

  @Override
  protected <H extends Haul<I, U>, I, U> Set<U> createInstance(Type<H, I, U> type) {
    return new LinkedHashSet<>();
  }

  @SuppressWarnings("unchecked")
  @Override
  public <H extends Haul<I, U>, I, U> Set<U> get(Type<H, I, U> type) {
    return (Set<U>) super.get(type);
  }

  public boolean addAll(GlobalIdMap map) {
    boolean changed = false;
    for (Type<?, ?, ?> type : Type.ALL_TYPES) {
      changed |= safeAdd(type, map);
    }
    return changed;
  }

  private <I, U> boolean safeAdd(Type<?, I, U> type, GlobalIdMap map) {
    return this.get(type).addAll(map.get(type));
  }
}
