/*
 * Turns a map of keys to values into a DOM element and back through JAXB, using a MapEntryArray of
 * key/value MapEntry items as the intermediate form. marshal converts the map with marshal0 and
 * writes it into a new DOM document, returning its root element. unmarshal reads that element back
 * into a MapEntryArray and rebuilds the map with unmarshal0. List and array values are wrapped in
 * ListWrapper and ArrayWrapper on the way out and unwrapped on the way in, and validate is called
 * once per value in each direction.
 */
package com.torneno.ix.xml.adapters;

import com.torneno.rules.dt.DecisionTableImpl;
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

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A JAXB adapter that adapts a {@link Map} to an XML element (
 * {@link org.w3c.dom.Element org.w3c.dom.Element}).
 */
public class DecisionTableAlternativesAdapter<K, V> extends XmlAdapter<Element, Map<K, V>>
{

  /**
   * Built once when the class loads. It knows MapEntryArray and the two decision-table classes
   * listed in newJAXBContext, and a JAXBException there becomes an IllegalStateException that
   * fails class initialization.
   */
  private static final JAXBContext JAXB_RI_CTX = newJAXBContext();

  private static final DocumentBuilderFactory DOM_FACTORY = DocumentBuilderFactory.newInstance();

  private static JAXBContext newJAXBContext() {
    try {
      return JAXBContext.newInstance(MapEntryArray.class, DecisionTableImpl.ConditionDefinitionImpl.class,
          DecisionTableImpl.ConditionAlternativeImpl.class);
    } catch (JAXBException e) {
      throw new IllegalStateException(e);
    }
  }


  @Override
  public Element marshal(Map<K, V> map) throws Exception {
    if (map == null) {
      return null;
    }
    // A fresh document is made on each call, so the returned element is not shared between calls.
    Document document = DOM_FACTORY.newDocumentBuilder().newDocument();
    JAXB_RI_CTX.createMarshaller().marshal(marshal0(map), document);
    return document.getDocumentElement();
  }

  MapEntryArray marshal0(Map<K, V> map) throws Exception {
    if (map == null) {
      return null;
    }
    List<MapEntry> mapEntries = new ArrayList<MapEntry>();
    Set<Map.Entry<K, V>> paramsEntrySet = map.entrySet();
    for (Map.Entry<K, V> paramEntry : paramsEntrySet) {
      V val = paramEntry.getValue();
      // Checked before wrapping, so validate sees the caller's List or array rather than the
      // wrapper.
      validate(val);
      // Wrapping lets MapEntry pick the listValue or arrayValue element for these values. For
      // example, an entry with key "a" and value [1, 2] becomes an item holding the key and a
      // listValue with two item children.
      if (val instanceof List<?>) {
        List<Object> list = (List) val;
        val = (V) new ListWrapper(list);
      } else if (val instanceof Object[]) {
        val = (V) new ArrayWrapper((Object[]) val);
      }
      mapEntries.add(new MapEntry(paramEntry.getKey(), val));
    }
    return new MapEntryArray(mapEntries.toArray(new MapEntry[mapEntries.size()]));
  }

  @Override
  public Map<K, V> unmarshal(Element element) throws Exception {
    if (element == null) {
      return null;
    }
    MapEntryArray mapEntries = (MapEntryArray) JAXB_RI_CTX.createUnmarshaller().unmarshal(element);
    return unmarshal0(mapEntries);
  }

  Map<K, V> unmarshal0(MapEntryArray mapEntries) throws Exception {
    if (mapEntries == null) {
      return null;
    }
    // A HashMap, so entry order from the XML is not kept, and if two items share a key the later
    // one replaces the earlier.
    Map<K, V> map = new HashMap<K, V>();
    for (MapEntry mapEntry : mapEntries.getItems()) {
      V val = (V) mapEntry.getValue();
      // Undoes the wrapping done in marshal0, so the caller gets back a List or an Object array,
      // and validate checks the unwrapped value.
      if (val instanceof ListWrapper) {
        val = (V) ((ListWrapper) val).getList();
      } else if (val instanceof ArrayWrapper) {
        val = (V) ((ArrayWrapper) val).getArr();
      }
      validate(val);
      map.put((K) mapEntry.getKey(), val);
    }
    return map;
  }


  /**
   * Does nothing here; a subclass can override it to reject a value by throwing, which aborts the
   * whole marshal or unmarshal.
   */
  protected void validate(Object obj) throws AppianException {
  }


  @XmlType(propOrder = {"items"})
  @XmlRootElement
  public static final class MapEntryArray {

    // Starts as an empty array, so an instance whose setter is never called gives unmarshal0 an
    // empty array to loop over rather than null.
    private MapEntry[] items = new MapEntry[0];

    MapEntryArray() {}

    public MapEntryArray(MapEntry[] items) {
      this.items = items;
    }

    @XmlElement(name = "item", nillable = true)
    public MapEntry[] getItems() {
      return items;
    }

    public void setItems(MapEntry[] items) {
      this.items = items;
    }
  }

  @XmlType(propOrder = {"key", "value"})
  public static class MapEntry {

    private Object key;
    private Object value;

    public MapEntry() {
    }

    public MapEntry(Object key, Object value) throws AppianException {
      this.key = key;
      this.value = value;
    }

    public Object getKey() {
      return key;
    }

    public void setKey(Object key) {
      this.key = key;
    }

    // The runtime class of the value chooses the element name: ListWrapper is written as
    // listValue, ArrayWrapper as arrayValue, and anything else as value. Reading maps each name
    // back to the same class.
    @XmlElements({
      @XmlElement(name="listValue", type=ListWrapper.class),
      @XmlElement(name="arrayValue", type=ArrayWrapper.class),
      @XmlElement(name="value", type=Object.class)
    })
    public Object getValue() {
      return value;
    }

    public void setValue(Object value) throws AppianException {
      this.value = value;
    }

    @Override
    public boolean equals(Object obj) {
      if (obj == null) { return false; }
      if (obj == this) { return true; }
      // Requires an exact class match, so a subclass instance never equals a MapEntry; key and
      // value are then compared with EqualsBuilder.
      if (obj.getClass() != getClass()) {
        return false;
      }
      MapEntry rhs = (MapEntry) obj;
      return new EqualsBuilder().
        append(this.key, rhs.key).
        append(this.value, rhs.value).
        isEquals();
    }

    @Override
    public int hashCode() {
      return new HashCodeBuilder().append(this.key).append(this.value).
        toHashCode();
    }

    @Override
    public String toString() {
      return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE).
        append(key).append(value).toString();
    }
  }

  @XmlType(propOrder = {"list"})
  public static class ListWrapper {

    private List<Object> list;

    public ListWrapper() {}

    public ListWrapper(List<Object> list) {
      this.list = list;
    }

    // Each member of the list is written as an "item" element.
    @XmlElement(name = "item")
    public List<Object> getList() {
      return list;
    }

    public void setList(List<Object> list) {
      this.list = list;
    }

    @Override
    public boolean equals(Object obj) {
      if (obj == null) { return false; }
      if (obj == this) { return true; }
      if (obj.getClass() != getClass()) {
        return false;
      }
      ListWrapper rhs = (ListWrapper) obj;
      return new EqualsBuilder().append(list, rhs.list).isEquals();
    }

    @Override
    public int hashCode() {
      return new HashCodeBuilder().append(list).toHashCode();
    }

    @Override
    public String toString() {
      return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE).
        append(list).toString();
    }
  }

  @XmlType(propOrder = {"arr"})
  public static class ArrayWrapper {

    private Object[] arr;

    public ArrayWrapper() {}

    public ArrayWrapper(Object[] arr) {
      this.arr = arr;
    }

    // Each member of the array is written as an "item" element.
    @XmlElement(name = "item")
    public Object[] getArr() {
      return arr;
    }

    public void setArr(Object[] arr) {
      this.arr = arr;
    }

    @Override
    public boolean equals(Object obj) {
      if (obj == null) { return false; }
      if (obj == this) { return true; }
      if (obj.getClass() != getClass()) {
        return false;
      }
      ArrayWrapper rhs = (ArrayWrapper) obj;
      // Arrays of different length are unequal straight away; otherwise EqualsBuilder compares the
      // arrays element by element rather than by reference.
      if(arr.length != rhs.arr.length) {
        return false;
      }
      return new EqualsBuilder().append(arr, rhs.arr).isEquals();
    }

    @Override
    public int hashCode() {
      return new HashCodeBuilder().append(arr).toHashCode();
    }

    @Override
    public String toString() {
      return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE).
        append(arr).toString();
    }
  }
}
