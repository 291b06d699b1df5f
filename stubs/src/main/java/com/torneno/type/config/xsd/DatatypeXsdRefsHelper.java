/* Stand-in for the server platform (not part of ix): the schema location by which the XSD of a datatype imports the
 * XSD of another datatype is the URL-encoded qualified name of that datatype. */
package com.torneno.type.config.xsd;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.xml.namespace.QName;

public final class DatatypeXsdRefsHelper {
  private DatatypeXsdRefsHelper() {
  }

  public static QName toDatatypeQName(String schemaLocation) {
    return QName.valueOf(URLDecoder.decode(schemaLocation, StandardCharsets.UTF_8));
  }

  static String toSchemaLocation(QName datatype) {
    return URLEncoder.encode(datatype.toString(), StandardCharsets.UTF_8);
  }
}
