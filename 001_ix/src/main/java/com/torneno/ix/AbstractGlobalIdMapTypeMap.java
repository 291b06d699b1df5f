/*
 * Type map whose per-type value maps a type's U keys to data, with subclasses creating each empty
 * map; get narrows the result type by an unchecked cast.
 */
package com.torneno.ix;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class AbstractGlobalIdMapTypeMap<D> extends AbstractMapTypeMap<Map<?, D>> {

    // implemented by subclass
    @Override
    protected abstract <H extends Haul<I, U>, I, U> Map<U, D> createInstance(Type<H, I, U> type);

    @SuppressWarnings("unchecked")
    @Override
    public <H extends Haul<I, U>, I, U> Map<U, D> get(Type<H, I, U> type) {
        // narrows the return type to provide more type info
        return (Map<U, D>) super.get(type);
    }

    public GlobalIdMap getGlobalIdMap() {
        return new GlobalIdMap() {
            @Override
            protected <H extends Haul<I, U>, I, U> Set<U> createInstance(Type<H, I, U> type) {
                // Copies the key set into a new HashSet, so the global id map holds a snapshot,
                // not a live view of these keys.
                return new HashSet<U>(AbstractGlobalIdMapTypeMap.this.get(type).keySet());
            }
        };
    }
}
