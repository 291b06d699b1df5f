/* Stand-in for the server platform (not part of ix): typed values as the XML of a variant, the form of typed values in
 * ix packages: the <value> element of TypedValueConverter. */
package com.torneno.process.xmltransformation;

import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.type.TypedValue;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class TypedValueAsXmlVariantTransformationHelper {
  private TypedValueAsXmlVariantTransformationHelper() {
  }

  public static final class TypedValueConverter {
    private TypedValueConverter() {
    }

    public static String toXML(TypedValue tv, Object options, ServiceContext sc) {
      return com.torneno.process.xmlconversion.TypedValueConverter.toXML(tv, options, sc);
    }

    /** The typed value of the <value> child of the element, or null when there is none. */
    public static TypedValue fromXML(Element e, ServiceContext sc) {
      for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
        if (n instanceof Element && "value".equals(n.getLocalName() == null ? n.getNodeName() : n.getLocalName())) {
          return com.torneno.process.xmlconversion.TypedValueConverter.fromXmlValue((Element) n, null, sc);
        }
      }
      return null;
    }
  }
}
