package com.torneno.ix;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public abstract class AbstractLocalIdMapTypeMap<D> extends AbstractMapTypeMap<Map<?, ? extends D>> {

    @SuppressWarnings("unchecked")
    @Override
    public <H extends Haul<I, U>, I, U> Map<I, D> get(Type<H, I, U> type) {
        // narrows the return type to provide more type info
        return (Map<I, D>) super.get(type);
    }

    // implemented by subclass
    @Override
    protected abstract <H extends Haul<I, U>, I, U> Map<I, ? extends D> createInstance(Type<H, I, U> type);

    public LocalIdMap getLocalIdMap() {
        return new LocalIdMap() {
            @Override
            protected <H extends Haul<I, U>, I, U> Set<I> createInstance(Type<H, I, U> type) {
                // The LinkedHashSet copy keeps the source map's key order while detaching the set
                // from it.
                return new LinkedHashSet<I>(AbstractLocalIdMapTypeMap.this.get(type).keySet());
            }
        };
    }

    public void removeAll(LocalIdMap toRemove) {
        // Removing through keySet drops the matching entries from each per-type map itself.
        for (Type<?, ?, ?> type : Type.ALL_TYPES) {
            get(type).keySet().removeAll(toRemove.get(type));
        }
    }

}
