/*
 * Converts a map of string keys to simple values into an array of key/value entries for JAXB and
 * back. Values may be null, a String, a boxed primitive, or a List or Object array of these;
 * anything else raises IllegalArgumentException. marshal validates each value, then wraps lists
 * and arrays in the MapAdapter wrappers so they are written as listValue or arrayValue elements;
 * unmarshal unwraps them, validates again and fills a new HashMap. A null map or entry array maps
 * to null.
 */
package com.torneno.ix.xml.adapters;

import com.torneno.suiteapi.common.exceptions.AppianException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.adapters.XmlAdapter;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * XML adapter for SIMPLE Map properties.
 */
public class SimpleMapAdapter extends XmlAdapter<SimpleMapAdapter.SimpleMapEntry[], Map<String, Object>> {

    @Override
    public SimpleMapEntry[] marshal(Map<String, Object> map) throws Exception {
        if (map == null) {
            return null;
        }
        List<SimpleMapEntry> mapEntries = new ArrayList<SimpleMapEntry>();
        Set<Map.Entry<String, Object>> paramsEntrySet = map.entrySet();
        for (Map.Entry<String, Object> paramEntry : paramsEntrySet) {
            Object val = paramEntry.getValue();
            // Validation must run before wrapping: a ListWrapper or ArrayWrapper is not a
            // permitted scalar, so checking it afterwards would always fail.
            validate(val);
            if (val instanceof List<?>) {
                @SuppressWarnings("unchecked")
                List<Object> list = (List<Object>) val;
                val = new MapAdapter.ListWrapper(list);
            } else if (val instanceof Object[]) {
               val = new MapAdapter.ArrayWrapper((Object[]) val);
            }
            mapEntries.add(new SimpleMapEntry(paramEntry.getKey(), val));
        }
        return mapEntries.toArray(new SimpleMapEntry[mapEntries.size()]);
    }

    @Override
    public Map<String, Object> unmarshal(SimpleMapEntry[] mapEntries) throws Exception {
        if (mapEntries == null) {
            return null;
        }
        Map<String, Object> map = new HashMap<String, Object>();
        for (SimpleMapEntry mapEntry : mapEntries) {
            Object val = mapEntry.getValue();
            if (val instanceof MapAdapter.ListWrapper) {
                val = ((MapAdapter.ListWrapper) val).getList();
            } else if (val instanceof MapAdapter.ArrayWrapper) {
                val = ((MapAdapter.ArrayWrapper) val).getArr();
            }
            // Checked after unwrapping for the same reason marshal checks before wrapping; this
            // rejects any other object JAXB produced for a plain value element.
            validate(val);
            map.put(mapEntry.getKey(), val);
        }
        return map;
    }

    /**
     * Lists and Object arrays are checked one level deep: each element must be a scalar, so a list
     * inside a list fails. A primitive array such as int[] is not an Object[], reaches the scalar
     * branch and is rejected there.
     */
    protected void validate(Object obj) throws AppianException {
        // make sure only primitive types are allowed to be passed in
        if (obj instanceof List<?>) {
            // Elements are only read as Object, so the list's declared element type does not
            // matter.
            List<Object> list = (List<Object>) obj;
            for (Object o : list) {
                if (!isObjectalidPrimitiveType(o)) {
                    throw new IllegalArgumentException("Only primitive types are allowed for an object entry in a simple List. (List<Object>): "
                            + list);
                }
            }
        } else if (obj instanceof Object[]) {
            Object[] arr = (Object[]) obj;
            for (Object o : arr) {
                if (!isObjectalidPrimitiveType(o)) {
                    throw new IllegalArgumentException("Only primitive types are allowed for an object entry in a simple Array. Object[]: "
                            + ArrayUtils.toString(arr));
                }
            }
        } else {
            if (!isObjectalidPrimitiveType(obj)) {
                throw new IllegalArgumentException("Only primitive types are allowed for a simple Object. Object: " + obj);
            }
        }
    }

    @SuppressWarnings("rawtypes")
    private static boolean isObjectalidPrimitiveType(Object obj) {
        boolean isValidPrimitiveType = false;
        if (obj == null) {
            isValidPrimitiveType = true;
        } else {
            Class c = obj.getClass();
            if (c.isPrimitive() 
                    || obj instanceof String 
                    || obj instanceof Character 
                    || obj instanceof Byte 
                    || obj instanceof Short
                    || obj instanceof Integer
                    || obj instanceof Long
                    || obj instanceof Float
                    || obj instanceof Double 
                    || obj instanceof Boolean) {
                isValidPrimitiveType = true;
            }
        }
        return isValidPrimitiveType;
    }

    /**
     * A single key/value entry of a simple map, as marshalled to XML.
     */
    public static class SimpleMapEntry {

        /**
         * Holds the raw value or, while marshalled, a ListWrapper or ArrayWrapper in its place.
         */
        private String key;
        private Object value;

        public SimpleMapEntry() {
        }

        public SimpleMapEntry(String key, Object value) throws AppianException {
            this.key = key;
            this.value = value;
        }

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        /**
         * JAXB picks the element name from the value's runtime class: ListWrapper becomes
         * listValue, ArrayWrapper becomes arrayValue, and everything else is written as value.
         */
        @XmlElements({ @XmlElement(name = "listValue", type = MapAdapter.ListWrapper.class), @XmlElement(name = "arrayValue", type = MapAdapter.ArrayWrapper.class),
                @XmlElement(name = "value", type = Object.class) })
        public Object getValue() {
            return value;
        }

        /**
         * No checking happens here; the adapter's unmarshal validates values after JAXB sets them.
         */
        public void setValue(Object value) throws AppianException {
            this.value = value;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (obj == this) {
                return true;
            }
            if (obj.getClass() != getClass()) {
                return false;
            }
            SimpleMapEntry rhs = (SimpleMapEntry) obj;
            return new EqualsBuilder().append(this.key, rhs.key).append(this.value, rhs.value).isEquals();
        }

        @Override
        public int hashCode() {
            return new HashCodeBuilder().append(key).append(value).toHashCode();
        }

        @Override
        public String toString() {
            // Short-prefix style prints the unqualified class name followed by the key and value.
            return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE).append(key).append(value).toString();
        }
    }

}
