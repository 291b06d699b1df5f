/*
 * Converts a string-keyed map of simple values to a parameters element and back. Simple values are
 * null, strings, boxed primitives, or lists and arrays of those. Writing goes through marshal0,
 * which validates each value and wraps lists and arrays, then a JAXB marshaller into a new DOM
 * document, whose root element is returned. Reading reverses this: the JAXB unmarshaller yields a
 * SimpleMapEntryArray, and unmarshal0 unwraps and revalidates each value into a HashMap. The JAXB
 * context and DocumentBuilderFactory are static and shared by all instances. A new marshaller,
 * unmarshaller and document builder is made on each call.
 */
package com.torneno.ix.xml.adapters;

import com.torneno.suiteapi.common.exceptions.AppianException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlAdapter;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Adapter to handle Map<String,Object> that represent the Portlet params
 * associated with a Portlet.
 * 
 * Using the same rules as the {@link DecisionTableAlternativesAdapter} class to
 * determine the type of value represented by the Object, but accepts only
 * <em>simple</em> types.
 * 
 */
public class PortletParamsAdapter extends XmlAdapter<Element, Map<String, Object>> {
    /**
     * Built once when the class loads. A JAXBException becomes IllegalStateException, which fails
     * class initialization with ExceptionInInitializerError.
     */
    private static final JAXBContext JAXB_RI_CTX = newJAXBContext();
    private static final DocumentBuilderFactory DOM_FACTORY = DocumentBuilderFactory.newInstance();

    private static JAXBContext newJAXBContext() {
        try {
            return JAXBContext.newInstance(SimpleMapEntryArray.class);
        } catch (JAXBException e) {
            throw new IllegalStateException(e);
        }
    }

    /*
     * (non-Javadoc)
     * @see javax.xml.bind.annotation.adapters.XmlAdapter#marshal(java.lang.Object)
     */
    @Override
    public Element marshal(Map<String, Object> map) throws Exception {
        if (map == null) {
            return null;
        }

        // Marshalling into an empty Document makes the parameters element, taken from
        // @XmlRootElement, the document root.
        Document document = DOM_FACTORY.newDocumentBuilder().newDocument();
        JAXB_RI_CTX.createMarshaller().marshal(marshal0(map), document);
        return document.getDocumentElement();
    }

    /**
     * Holds the map-to-entries step apart from XML writing; marshal feeds its result to the
     * marshaller.
     */
    SimpleMapEntryArray marshal0(Map<String, Object> map) throws Exception {
        if (map == null) {
            return null;
        }

        List<SimpleMapEntry> mapEntries = new ArrayList<SimpleMapEntry>();
        Set<Map.Entry<String, Object>> paramsEntrySet = map.entrySet();
        // Entry order follows the caller's map iteration order, so a HashMap gives no fixed
        // element order.
        for (Map.Entry<String, Object> paramEntry : paramsEntrySet) {
            // Wrap any lists with the ListWrapper
            Object val = paramEntry.getValue();
            // Checked before wrapping, so a bad value throws IllegalArgumentException and nothing
            // is written. ["a", 1, null] passes; [["a"]] fails because the inner list is not a
            // simple value.
            validate(val);
            if (val instanceof List<?>) {
                List<Object> list = (List<Object>) val;
                val = new DecisionTableAlternativesAdapter.ListWrapper(list);
            } else if (val instanceof Object[]) {
                val = new DecisionTableAlternativesAdapter.ArrayWrapper((Object[]) val);
            }
            mapEntries.add(new SimpleMapEntry(paramEntry.getKey(), val));
        }

        return new SimpleMapEntryArray(mapEntries.toArray(new SimpleMapEntry[mapEntries.size()]));
    }

    /*
     * (non-Javadoc)
     * @see javax.xml.bind.annotation.adapters.XmlAdapter#unmarshal(java.lang.Object)
     */
    @Override
    public Map<String, Object> unmarshal(Element element) throws Exception {
        if (element == null) {
            return null;
        }
        // The cast relies on the root element being bound to SimpleMapEntryArray, which is the
        // only class this context knows.
        SimpleMapEntryArray mapEntries = (SimpleMapEntryArray) JAXB_RI_CTX.createUnmarshaller().unmarshal(element);
        return unmarshal0(mapEntries);
    }

    Map<String, Object> unmarshal0(SimpleMapEntryArray mapEntries) throws Exception {
        if (mapEntries == null) {
            return null;
        }
        // Duplicate keys in the XML collapse, with the last entry winning.
        Map<String, Object> map = new HashMap<String, Object>();
        for (SimpleMapEntry mapEntry : mapEntries.getItems()) {
            // Unwrap any lists
            Object val = mapEntry.getValue();
            if (val instanceof DecisionTableAlternativesAdapter.ListWrapper) {
                val = ((DecisionTableAlternativesAdapter.ListWrapper) val).getList();
            } else if (val instanceof DecisionTableAlternativesAdapter.ArrayWrapper) {
                val = ((DecisionTableAlternativesAdapter.ArrayWrapper) val).getArr();
            }
            // Checked after unwrapping, so a read value that is not a simple type, or a list or
            // array of them, throws IllegalArgumentException.
            validate(val);
            map.put(mapEntry.getKey(), val);
        }
        return map;
    }

    /**
     * Ensures the Object:
     * <ul>
     * <li>Only contains primitive types or is a list/array of primitive types </li>
     * </ul>
     * 
     * @param obj The Object to validate
     * @throws IllegalArgumentException If the Object is not a primitive type or a list/array of them
     */
    protected void validate(Object obj) throws AppianException {
        // Lists and arrays are checked one level deep: each element must pass the simple-type
        // test. The else-if order keeps a list or array from being tested as a single object.
        if (obj instanceof List<?>) {
            List<Object> list = (List<Object>) obj;
            for (Object o : list) {
                if (!isObjectalidPrimitiveType(o)) {
                    throw new IllegalArgumentException("Only primitive types are allowed for an object entry in a simple List. (List<Object>): " + list);
                }
            }
        } else if (obj instanceof Object[]) {
            Object[] arr = (Object[]) obj;
            for (Object o : arr) {
                if (!isObjectalidPrimitiveType(o)) {
                    throw new IllegalArgumentException("Only primitive types are allowed for an object entry in a simple Array. Object[]: " + ArrayUtils.toString(arr));
                }
            }
        } else if (!isObjectalidPrimitiveType(obj)) {
            throw new IllegalArgumentException("Only primitive types are allowed for a simple Object. Object: " + obj);
        }
    }

    /**
     * Accepts null, String and the eight primitive wrapper classes. Because those classes are
     * final, a subclass cannot slip through; BigDecimal, Date or an enum returns false.
     */
    private static boolean isObjectalidPrimitiveType(Object obj) {
        if (obj == null) {
            // NULL is acceptable
            return true;
        }
        @SuppressWarnings("rawtypes")
        Class<? extends Object> c = obj.getClass();
        // @formatter:off
        if (!(c.isPrimitive() || obj instanceof String || obj instanceof Character || obj instanceof Byte ||
                obj instanceof Short || obj instanceof Integer || obj instanceof Long || obj instanceof Float ||
                obj instanceof Double || obj instanceof Boolean)) {
            return false;
        }
        // @formatter:on
        return true;
    }

    @XmlRootElement(name = "parameters")
    @XmlType(propOrder = "items")
    public static final class SimpleMapEntryArray {

        /**
         * Starts empty, so a default instance reports no items rather than null.
         */
        private SimpleMapEntry[] items = new SimpleMapEntry[0];

        SimpleMapEntryArray() {

        }

        /**
         * @param items
         */
        public SimpleMapEntryArray(SimpleMapEntry[] items) {
            this.items = items;
        }

        /**
         * @return the items
         */
        //@formatter:off
        @XmlElement(name="item", nillable=true)
        //@formatter:on
        public SimpleMapEntry[] getItems() {
            return items;
        }

        /**
         * @param items items
         */
        public void setItems(SimpleMapEntry[] items) {
            this.items = items;
        }

    }

    @XmlType(propOrder = { "key", "value" })
    public static class SimpleMapEntry {

        private String key;
        private Object value;

        SimpleMapEntry() {
        }

        // Stores key and value as given; checking is done by validate, which marshal0 and
        // unmarshal0 call.
        public SimpleMapEntry(String key, Object value) throws AppianException {
            this.key = key;
            this.value = value;
        }

        /**
         * @return the key
         */
        public String getKey() {
            return key;
        }

        /**
         * @param key the key to set
         */
        public void setKey(String key) {
            this.key = key;
        }

        /**
         * @return the value
         */
        //@formatter:off
        @XmlElements({
          // The element name follows the runtime type: ListWrapper is written as listValue,
          // ArrayWrapper as arrayValue, and anything else as value. On reading, the element name
          // picks the type.
          @XmlElement(name="listValue", type=DecisionTableAlternativesAdapter.ListWrapper.class),
          @XmlElement(name="arrayValue", type=DecisionTableAlternativesAdapter.ArrayWrapper.class),
          @XmlElement(name="value", type=Object.class)
       })
       //@formatter:on
        public Object getValue() {
            return value;
        }

        /**
         * @param value the value to set
         */
        public void setValue(Object value) throws AppianException {
            this.value = value;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null)
                return false;
            if (obj == this)
                return true;
            if (obj.getClass() != getClass())
                return false;

            SimpleMapEntry rhs = (SimpleMapEntry) obj;
            // Equality and hashCode both use key and value, so equal entries hash alike.
            return new EqualsBuilder().append(key, rhs.key).append(value, rhs.value).isEquals();
        }

        @Override
        public int hashCode() {
            return new HashCodeBuilder().append(key).append(value).toHashCode();
        }

        @Override
        public String toString() {
            return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE).append(key).append(value).toString();
        }
    }
}
