/*
 * Holds one insertion-ordered set of local ids per Type. addAll merges another map into this one
 * type by type, using a helper whose type parameters let the two sets be combined.
 */
package com.torneno.ix;

import java.util.LinkedHashSet;
import java.util.Set;

public class LocalIdMap extends AbstractCollectionTypeMap<Set<?>> {

    @Override
    protected <H extends Haul<I, U>, I, U> Set<I> createInstance(Type<H, I, U> type) {
        return new LinkedHashSet<I>();
    }
    
    @Override
    public <H extends Haul<I, U>, I, U> Set<I> get(Type<H, I, U> type) {
        return (Set<I>) super.get(type);
    }
    
    public boolean addAll(LocalIdMap map) {
        boolean changed = false;
        
        for (Type<?, ?, ?> type : Type.ALL_TYPES) {
            // The non-short-circuit |= merges every type even after an earlier one has changed.
            changed |= typeSafeAdd(type, map);
        }
        
        return changed;
    }
    
    private <I, U> boolean typeSafeAdd(Type<?, I, U> type, LocalIdMap map) {
        return (get(type)).addAll((Set<I>) map.get(type));
    }
    
}
