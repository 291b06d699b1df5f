/* Stand-in for the server platform (not part of ix): JDOM helpers. */
package com.torneno.common.xml;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public final class XmlJdomUtils {
  private XmlJdomUtils() {
  }

  public static Document buildDocument(String xml) throws JDOMException, IOException {
    return new SAXBuilder().build(new StringReader(xml));
  }

  public static String serializeToString(Element element, XmlFormat format) {
    return new XMLOutputter(format == XmlFormat.PRETTY ? Format.getPrettyFormat() : Format.getCompactFormat()).outputString(element);
  }

  public static List<String> serializeToStrings(Element[] elements, XmlFormat format) {
    List<String> strings = new ArrayList<>();
    for (Element e : elements) {
      strings.add(serializeToString(e, format));
    }
    return strings;
  }
}
