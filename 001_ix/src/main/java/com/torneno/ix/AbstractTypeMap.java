/*
 * Keeps one value per Type in an insertion-ordered map, creating it on first get through the
 * subclass's createInstance and caching it. equals, hashCode and toString all walk Type.ALL_TYPES
 * through get, so they compare, hash and print every type and fill in missing values as they go.
 */
package com.torneno.ix;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public abstract class AbstractTypeMap<D> implements TypeMap<D> {

    /**
     * Filled lazily by get; iteration follows the order in which types were first requested.
     */
    private final Map<Type<?, ?, ?>, D> map = new LinkedHashMap<Type<?, ?, ?>, D>();

    // implemented by subclass
    protected abstract <H extends Haul<I, U>, I, U> D createInstance(Type<H, I, U> type);

    @Override
    public <H extends Haul<I, U>, I, U> D get(Type<H, I, U> type) {
        D data = map.get(type);
        // A null type is never stored and yields null; a null from createInstance is stored but
        // rebuilt on the next get.
        if (data == null && type != null) {
            map.put(type, data = createInstance(type));
        }
        return data;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    public boolean equals(Object obj) {
        if (obj == null)
            return false;
        if (obj == this)
            return true;
        // Any AbstractTypeMap subclass can equal this one when all per-type values are equal.
        if (!(obj instanceof AbstractTypeMap))
            return false;
        AbstractTypeMap rhs = (AbstractTypeMap) obj;
        EqualsBuilder eb = new EqualsBuilder();
        for (Type<?, ?, ?> type : Type.ALL_TYPES) {
            eb.append((Object) get(type), (Object) rhs.get(type));
        }
        return eb.isEquals();
    }

    @Override
    public int hashCode() {
        HashCodeBuilder hcb = new HashCodeBuilder();
        for (Type<?, ?, ?> type : Type.ALL_TYPES) {
            hcb.append((Object) get(type));
        }
        return hcb.toHashCode();
    }

    @Override
    public String toString() {
        ToStringBuilder tsb = new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE);
        for (Type<?, ?, ?> type : Type.ALL_TYPES) {
            Object value = get(type);
            if (value != null) {
                tsb.append(type.getKey(), value);
            }
        }
        return tsb.toString();
    }
}
