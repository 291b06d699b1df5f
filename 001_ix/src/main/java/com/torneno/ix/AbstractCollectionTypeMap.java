/*
 * Provides the aggregate operations for type maps whose values are collections, each walking every
 * entry of Type.ALL_TYPES through get, so a call also creates any per-type collection not yet
 * made.
 */
package com.torneno.ix;

import java.util.Collection;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * A type map where each type maps to a collection.
 */
abstract class AbstractCollectionTypeMap<C extends Collection<?>> extends AbstractTypeMap<C> {

    public boolean isEmpty() {
        for (Type<?, ?, ?> type : Type.ALL_TYPES) {
            if (!get(type).isEmpty())
                return false;
        }
        return true;
    }

    public int size() {
        int size = 0;
        for (Type<?, ?, ?> type : Type.ALL_TYPES) {
            // Counts elements, not types: two types holding 3 and 2 elements give 5.
            size += get(type).size();
        }
        return size;
    }

    public boolean containsAll(TypeMap<? extends Collection<?>> c) {
        for (Type<?, ?, ?> type : Type.ALL_TYPES) {
            // Each type's collection must hold every element of the other map's collection for the
            // same type, or the result is false.
            if (!get(type).containsAll(c.get(type)))
                return false;
        }
        return true;
    }

    @Override
    public String toString() {
        ToStringBuilder tsb = new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE);
        for (Type<?, ?, ?> type : Type.ALL_TYPES) {
            Collection<?> c = get(type);
            if (!c.isEmpty()) {
                tsb.append(type.getKey(), c);
            }
        }
        return tsb.toString();
    }
}
