/*
 * Converts a personalization Attribute to XML as name, type and value elements, and back again.
 * The wrapper reads and writes the wrapped Attribute directly. The integer type appears in the XML
 * as a constant name through a two-way map, and date values are written as XSD lexical strings and
 * parsed back to java.sql.Date.
 */
package com.torneno.ix.xml.adapters;

import com.torneno.common.xml.XsdLexicalValueConverter;
import com.torneno.suiteapi.personalization.Attribute;

import java.sql.Date;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlAdapter;

import org.apache.commons.collections.BidiMap;
import org.apache.commons.collections.bidimap.DualHashBidiMap;

public class GroupAttributeAdapter extends XmlAdapter<GroupAttributeAdapter.AttributeWrapper, Attribute> {

  @Override
  public AttributeWrapper marshal(Attribute attr) throws Exception {
    if (attr == null) {
      return null;
    }
    return new AttributeWrapper(attr);
  }

  @Override
  public Attribute unmarshal(AttributeWrapper attrWrapper) throws Exception {
    if (attrWrapper == null) {
      return null;
    }
    return attrWrapper.toAttribute();
  }


  @XmlType( propOrder = {"name", "type", "value"})
  public static class AttributeWrapper {
    // The map is two-way, so getType looks up the name by number and setType looks up the number
    // by name; a number or name not in the map gives null.
    private static final BidiMap typeConstantsMap = getTypeConstantsMap();

    private static BidiMap getTypeConstantsMap() {
      BidiMap m = new DualHashBidiMap();
      m.put(0, "TYPE_BOOLEAN");
      m.put(4, "TYPE_DATE");
      m.put(3, "TYPE_FLOAT");
      m.put(8, "TYPE_GROUP");
      m.put(2, "TYPE_INTEGER");
      m.put(1, "TYPE_STRING");
      m.put(7, "TYPE_USER");
      return m;
    }

    private Attribute attribute;

    public AttributeWrapper() {
      this.attribute = new Attribute();
    }

    public AttributeWrapper(Attribute attr) {
      this.attribute = attr;
    }

    public Attribute toAttribute() {
      return attribute;
    }

    @XmlElement
    public String getName() {
      return attribute.getName();
    }

    public void setName(String name) {
      attribute.setName(name);
    }

    @XmlElement
    public String getType() {
      String typeStr = (String) typeConstantsMap.get(attribute.getType());
      return typeStr;
    }

    public void setType(String typeStr) {
      Integer type = (Integer) typeConstantsMap.getKey(typeStr);
      attribute.setType(type);
    }

    // Type 4 is the date type
    @XmlElement
    public Object getValue() {
      if (attribute.getType().intValue() == 4 && attribute.getValue() != null) {
        return XsdLexicalValueConverter.convertToXsdLexicalDate((Date) attribute.getValue());
      } else {
        return attribute.getValue();
      }
    }

    // Depends on the type being set already. propOrder writes type before value, so when reading
    // in document order setType runs first, and a date string, for example, is parsed back to a
    // Date instead of being stored as text.
    public void setValue(Object value) {
      if (attribute.getType().intValue() == 4 && value != null) {
        Date date = XsdLexicalValueConverter.convertFromXsdLexicalDate((String) value);
        attribute.setValue(date);
      } else {
        attribute.setValue(value);
      }
    }
  }

}
