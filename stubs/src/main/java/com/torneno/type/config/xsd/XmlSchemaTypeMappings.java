/* Stand-in for the server platform (not part of ix): the XML Schema built-in types of the primitive datatypes. */
package com.torneno.type.config.xsd;

import com.torneno.type.AppianTypeLong;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;

public final class XmlSchemaTypeMappings {
  private static final Map<Long, String> XS_TYPES = ImmutableMap.<Long, String>builder()
    .put(AppianTypeLong.INTEGER, "int").put(AppianTypeLong.DOUBLE, "double").put(AppianTypeLong.STRING, "string")
    .put(AppianTypeLong.BOOLEAN, "boolean").put(AppianTypeLong.DATE, "date").put(AppianTypeLong.TIME, "time")
    .put(AppianTypeLong.TIMESTAMP, "dateTime").build();

  private XmlSchemaTypeMappings() {
  }

  /** The XML Schema type of a primitive datatype, or null. */
  public static QName getXsType(Long datatypeId) {
    String name = XS_TYPES.get(datatypeId);
    return name == null ? null : new QName(XMLConstants.W3C_XML_SCHEMA_NS_URI, name);
  }
}
