/* Stand-in for the server platform (not part of ix): W3C DOM helpers (namespace-aware parsing, serializing, lookups). */
package com.torneno.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public final class DOMUtils {
  private DOMUtils() {
  }

  public static Document parseDocument(String xml) throws ParserConfigurationException, SAXException, IOException {
    return parseDocument(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
  }

  public static Document parseDocument(InputStream in) throws ParserConfigurationException, SAXException, IOException {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    return factory.newDocumentBuilder().parse(in);
  }

  /** Writes the element as a fragment (no XML declaration). */
  public static void serialize(Element e, OutputStream out) throws IOException {
    transform(e, new StreamResult(out), true);
  }

  /** Writes the element as a whole document (with the XML declaration). */
  public static void serializeAsDocument(Element e, OutputStream out) throws IOException {
    transform(e, new StreamResult(out), false);
  }

  /** The node as XML text, or its toString() when it cannot be serialized. */
  public static String nodeToStringSafe(Node node) {
    try {
      StringWriter w = new StringWriter();
      transform(node, new StreamResult(w), true);
      return w.toString();
    } catch (IOException | RuntimeException e) {
      return String.valueOf(node);
    }
  }

  /** The value of the attribute, or null when the node has none. */
  public static String findAttribute(Node node, String name) {
    Attr attr = node instanceof Element ? ((Element) node).getAttributeNode(name) : null;
    return attr == null ? null : attr.getValue();
  }

  public static String findAttribute(Node node, String name, String defaultValue) {
    String value = findAttribute(node, name);
    return value == null ? defaultValue : value;
  }

  /** The first child element with this node name (prefix included, if any). */
  public static Node findFirstChildNamed(Element parent, String name) {
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n.getNodeType() == Node.ELEMENT_NODE && name.equals(n.getNodeName())) {
        return n;
      }
    }
    return null;
  }

  /** The first child element with this local name, in any namespace. */
  public static Node findFirstChildIgnoringNamespace(Element parent, String localName) {
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n.getNodeType() == Node.ELEMENT_NODE
          && localName.equals(n.getLocalName() == null ? n.getNodeName() : n.getLocalName())) {
        return n;
      }
    }
    return null;
  }

  /** The text content of the node, or null for no node. */
  public static String getValue(Node node) {
    return node == null ? null : node.getTextContent();
  }

  /** Sets xsi:type on the element to the type, declaring the type's namespace on nsScope if it has no prefix there. */
  public static void addXsiTypeAttribute(Element e, QName type, Element nsScope) {
    String ns = type.getNamespaceURI();
    String prefix = nsScope.lookupPrefix(ns);
    if (prefix == null && !ns.isEmpty()) {
      prefix = "ns" + Math.abs(ns.hashCode());
      nsScope.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:" + prefix, ns);
    }
    String value = prefix == null || prefix.isEmpty() ? type.getLocalPart() : prefix + ":" + type.getLocalPart();
    e.setAttributeNS(XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI, "xsi:type", value);
  }

  private static void transform(Node node, Result result, boolean omitDeclaration) throws IOException {
    try {
      Transformer t = TransformerFactory.newInstance().newTransformer();
      t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, omitDeclaration ? "yes" : "no");
      t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
      t.transform(new DOMSource(node), result);
    } catch (TransformerException e) {
      throw new IOException(e);
    }
  }
}
