/*
 * Aggregates over per-type maps: isEmpty, size and toString visit every type in Type.ALL_TYPES
 * through get, so they also create any missing per-type map.
 */
package com.torneno.ix;

import java.util.Map;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public abstract class AbstractMapTypeMap<M extends Map<?, ?>> extends AbstractTypeMap<M> {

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
            // Counts entries across all types, e.g. maps of 2 and 4 entries give 6.
            size += get(type).size();
        }
        return size;
    }

    @Override
    public String toString() {
        ToStringBuilder tsb = new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE);
        for (Type<?, ?, ?> type : Type.ALL_TYPES) {
            Map<?, ?> m = get(type);
            // Types whose maps are empty are left out of the output.
            if (!m.isEmpty()) {
                tsb.append(type.getKey(), m);
            }
        }
        return tsb.toString();
    }
}
