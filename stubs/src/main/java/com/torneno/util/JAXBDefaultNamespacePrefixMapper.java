/* Stand-in for the server platform (not part of ix): the namespace prefixes of exported XML: xsi, xsd and "a" for the
 * platform's type namespace; other namespaces keep the prefix JAXB suggests. */
package com.torneno.util;

import javax.xml.XMLConstants;

import com.sun.xml.bind.marshaller.NamespacePrefixMapper;

public class JAXBDefaultNamespacePrefixMapper extends NamespacePrefixMapper {
  @Override
  public String getPreferredPrefix(String namespaceUri, String suggestion, boolean requirePrefix) {
    switch (namespaceUri) {
      case XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI:
        return "xsi";
      case XMLConstants.W3C_XML_SCHEMA_NS_URI:
        return "xsd";
      case "http://www.appian.com/ae/types/2009":
        return "a";
      default:
        return suggestion;
    }
  }
}
