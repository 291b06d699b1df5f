/* Stand-in for the server platform (not part of ix): typed values to and from XML. A value is an element with the
 * xsi:type of its datatype: a scalar is its text; a list has an <item> per item; a record has an element per field, in
 * field order; a variant slot carries the xsi:type of its actual value; a null value is xsi:nil. Object ids are read as
 * the uuids that ix writes for them; datatype values are written and read as qualified names. Values of other Java
 * classes are written as base64 of their Java serialization. A datatype not on this server gives a Deferred value
 * (ExternalTypedValue). A deactivated version of a datatype is written by the name of its datatype ("Name" for
 * "Name^1"): read back, it is the current version. */
package com.torneno.process.xmlconversion;

import com.torneno.ix.data.binders.datatype.DatatypeImportBinding;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.NamedTypedValue;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;
import com.torneno.type.ExtendedTypeServiceImpl;
import com.torneno.type.ExternalTypedValue;
import com.torneno.type.TypeClassResolver;

import java.io.Serializable;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang.SerializationUtils;
import org.jdom.JDOMException;
import org.jdom.output.DOMOutputter;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Turns a typed value into an XML string, and element trees back into typed values, by recursion
 * that branches on the kind ExtendedTypeServiceImpl.kindOf gives for a type id. toXML builds a DOM
 * document under a root <value> that declares the xsi prefix, lets write fill it, and serializes
 * it without an XML declaration, wrapping any failure in IllegalStateException. When read meets an
 * element marked xsi:nil, it gives null before anything else, and it deserializes one with
 * encoding="java" before consulting its kind. For a list, read makes an array whose component
 * class comes from readClass; for a record, it matches children to fields by local name, so a
 * field with no matching child stays null. getType accepts both a prefixed xsi:type, resolved
 * through the element's namespace declarations, and the {namespace}local form.
 */
public final class TypedValueConverter {
  private static final String XSI = XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI;
  private static final String ITEM = "item";

  private TypedValueConverter() {
  }

  // ---- writing

  public static String toXML(TypedValue tv, Object options, ServiceContext sc) {
    try {
      Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
      Element value = doc.createElement("value");
      doc.appendChild(value);
      value.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:xsi", XSI);
      write(value, tv.getInstanceType(), tv.getValue(), true, ServiceLocator.getTypeService(sc));
      Transformer t = TransformerFactory.newInstance().newTransformer();
      t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      StringWriter out = new StringWriter();
      t.transform(new DOMSource(doc), new StreamResult(out));
      return out.toString();
    } catch (Exception e) {
      throw new IllegalStateException("Cannot write the typed value " + tv + " as XML", e);
    }
  }

  private static void write(Element e, Long typeId, Object value, boolean typed, TypeService ts) {
    if (AppianTypeLong.DEFERRED.equals(typeId) && value instanceof ExternalTypedValue) {
      ExternalTypedValue<?> etv = (ExternalTypedValue<?>) value;
      setType(e, etv.getType());
      Element external = (Element) etv.getValue();
      for (Node n = external.getFirstChild(); n != null; n = n.getNextSibling()) {
        e.appendChild(e.getOwnerDocument().importNode(n, true));
      }
      return;
    }
    Datatype dt = ts.getType(typeId);
    if (typed) {
      setType(e, currentName(dt.getQualifiedName()));
    }
    if (value == null) {
      e.setAttributeNS(XSI, "xsi:nil", "true");
      return;
    }
    Long kind = ExtendedTypeServiceImpl.kindOf(typeId, ts);
    if (AppianTypeLong.LIST.equals(kind)) {
      for (int i = 0; i < Array.getLength(value); i++) {
        Element item = e.getOwnerDocument().createElement(ITEM);
        e.appendChild(item);
        write(item, dt.getTypeof(), Array.get(value, i), false, ts);
      }
    } else if (AppianTypeLong.VARIANT.equals(kind) && value instanceof TypedValue) {
      TypedValue tv = (TypedValue) value;
      write(e, tv.getInstanceType(), tv.getValue(), true, ts);
    } else if (AppianTypeLong.RECORD.equals(kind) && value instanceof Object[]) {
      NamedTypedValue[] fields = dt.getInstanceProperties();
      for (int i = 0; i < fields.length; i++) {
        Element field = e.getOwnerDocument().createElement(fields[i].getName());
        e.appendChild(field);
        write(field, fields[i].getInstanceType(), ((Object[]) value)[i], false, ts);
      }
    } else if (AppianTypeLong.DATATYPE.equals(kind) && value instanceof Long) {
      e.setTextContent(ts.getType((Long) value).getQualifiedName().toString());
    } else if (value instanceof String || value instanceof Number || value instanceof Boolean || value instanceof QName
      || value instanceof java.util.Date) {
      e.setTextContent(value.toString());
    } else {
      e.setAttribute("encoding", "java");
      e.setTextContent(Base64.getEncoder().encodeToString(SerializationUtils.serialize((Serializable) value)));
    }
  }

  private static void setType(Element e, QName type) {
    String prefix = "t";
    if (XMLConstants.W3C_XML_SCHEMA_NS_URI.equals(type.getNamespaceURI())) {
      prefix = "xs";
    }
    e.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:" + prefix, type.getNamespaceURI());
    e.setAttributeNS(XSI, "xsi:type", prefix + ":" + type.getLocalPart());
  }

  // ---- reading

  /** The typed value of a value element (one with an xsi:type; without one, null). */
  public static TypedValue fromXmlValue(Element e, Object options, ServiceContext sc) {
    TypeService ts = ServiceLocator.getTypeService(sc);
    QName type = getType(e);
    if (type == null) {
      return null;
    }
    Datatype dt = ts.getTypeByQualifiedName(type);
    if (dt == null) {
      return new TypedValue(AppianTypeLong.DEFERRED, new ExternalTypedValue<>(type, e, Element.class));
    }
    return new TypedValue(dt.getId(), read(e, dt.getId(), ts));
  }

  /** The typed value of the datatype read from an element. */
  public static TypedValue toTypedValue(Element e, Datatype datatype, DatatypeImportBinding binding) {
    return new TypedValue(datatype.getId(), read(e, datatype.getId(), binding.getTypeService()));
  }

  public static TypedValue toTypedValue(org.jdom.Element e, Datatype datatype, DatatypeImportBinding binding) {
    try {
      org.jdom.Element copy = (org.jdom.Element) e.clone();
      Document doc = new DOMOutputter().output(new org.jdom.Document(copy));
      return toTypedValue(doc.getDocumentElement(), datatype, binding);
    } catch (JDOMException ex) {
      throw new IllegalArgumentException(ex);
    }
  }

  private static Object read(Element e, Long typeId, TypeService ts) {
    if ("true".equals(e.getAttributeNS(XSI, "nil"))) {
      return null;
    }
    Datatype dt = ts.getType(typeId);
    Long kind = ExtendedTypeServiceImpl.kindOf(typeId, ts);
    String text = e.getTextContent();
    if ("java".equals(e.getAttribute("encoding"))) {
      return SerializationUtils.deserialize(Base64.getDecoder().decode(text.trim()));
    }
    if (AppianTypeLong.LIST.equals(kind)) {
      List<Element> items = children(e);
      Long itemType = dt.getTypeof();
      Object array = Array.newInstance(readClass(itemType, ts), items.size());
      for (int i = 0; i < items.size(); i++) {
        Array.set(array, i, read(items.get(i), itemType, ts));
      }
      return array;
    }
    if (AppianTypeLong.VARIANT.equals(kind)) {
      QName type = getType(e);
      Datatype actual = type == null ? null : ts.getTypeByQualifiedName(type);
      if (actual == null) {
        return type == null ? text : new TypedValue(AppianTypeLong.DEFERRED, new ExternalTypedValue<>(type, e, Element.class));
      }
      return new TypedValue(actual.getId(), read(e, actual.getId(), ts));
    }
    if (AppianTypeLong.RECORD.equals(kind)) {
      NamedTypedValue[] fields = dt.getInstanceProperties();
      Object[] values = new Object[fields.length];
      for (Element child : children(e)) {
        for (int i = 0; i < fields.length; i++) {
          if (fields[i].getName().equals(child.getLocalName() == null ? child.getTagName() : child.getLocalName())) {
            values[i] = read(child, fields[i].getInstanceType(), ts);
          }
        }
      }
      return values;
    }
    if (AppianTypeLong.INTEGER.equals(kind)) {
      return Long.valueOf(text.trim());
    }
    if (AppianTypeLong.DOUBLE.equals(kind)) {
      return Double.valueOf(text.trim());
    }
    if (AppianTypeLong.BOOLEAN.equals(kind)) {
      return Boolean.valueOf(text.trim());
    }
    if (AppianTypeLong.DATE.equals(kind)) {
      return Date.valueOf(text.trim());
    }
    if (AppianTypeLong.TIME.equals(kind)) {
      return Time.valueOf(text.trim());
    }
    if (AppianTypeLong.TIMESTAMP.equals(kind)) {
      return Timestamp.valueOf(text.trim());
    }
    if (AppianTypeLong.DATATYPE.equals(kind)) {
      return QName.valueOf(text.trim());
    }
    return text;
  }

  private static Class<?> readClass(Long typeId, TypeService ts) {
    Long kind = ExtendedTypeServiceImpl.kindOf(typeId, ts);
    if (AppianTypeLong.INTEGER_KEY.equals(kind)) {
      return String.class;
    }
    if (AppianTypeLong.DATATYPE.equals(kind)) {
      return QName.class;
    }
    if (AppianTypeLong.VARIANT.equals(kind)) {
      return Object.class;
    }
    return TypeClassResolver.getTypeClass(typeId, ts);
  }

  private static QName getType(Element e) {
    String type = e.getAttributeNS(XSI, "type");
    if (type == null || type.isEmpty()) {
      return null;
    }
    if (type.startsWith("{")) {
      return QName.valueOf(type);
    }
    int colon = type.indexOf(':');
    String prefix = colon < 0 ? null : type.substring(0, colon);
    return new QName(e.lookupNamespaceURI(prefix), type.substring(colon + 1));
  }

  private static List<Element> children(Element e) {
    List<Element> result = new ArrayList<>();
    for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element) {
        result.add((Element) n);
      }
    }
    return result;
  }

  /** "Name^1" (a deactivated version) and "Name^1?list" give "Name" and "Name?list"; other names are kept. */
  private static QName currentName(QName qname) {
    return new QName(qname.getNamespaceURI(), qname.getLocalPart().replaceFirst("\\^\\d+", ""));
  }
}
