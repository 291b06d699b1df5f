/* Stand-in for the server platform (not part of ix): the XSD of a datatype, generated from its fields: one named
 * complex type (or, for a top-level anonymous type, one element) with an element per field; the XSDs of the datatypes
 * it references that are no XML Schema built-ins, custom ones and the platform's own (User, Group ...), are imported
 * (other namespace) or included (same namespace) by DatatypeXsdRefsHelper schema locations. The persistence (ecore)
 * model of a datatype is its XSD, so it is always available. */
package com.torneno.type.config.xsd;

import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.NamedTypedValue;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.type.model.DatatypeModelRepositoryProvider;
import com.torneno.type.util.DatatypeUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.xsd.XSDConcreteComponent;
import org.eclipse.xsd.XSDElementDeclaration;
import org.eclipse.xsd.XSDSchema;
import org.eclipse.xsd.XSDTypeDefinition;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DatatypeXsdHelper {
  private static final String XS = XMLConstants.W3C_XML_SCHEMA_NS_URI;

  private final Datatype datatype;
  private final TypeService ts;
  private final boolean originalNames;

  public DatatypeXsdHelper(Datatype datatype, TypeService ts, DatatypeModelRepositoryProvider dtmRepoProvider) {
    this(datatype, ts, dtmRepoProvider, false);
  }

  /** originalNames: deactivated datatypes are named by their original names. */
  public DatatypeXsdHelper(Datatype datatype, TypeService ts, DatatypeModelRepositoryProvider dtmRepoProvider,
    boolean originalNames) {
    this.datatype = datatype;
    this.ts = ts;
    this.originalNames = originalNames;
  }

  /** structureOnly: the XSD is only compared; it is the same XSD. */
  public DatatypeXsdHelper(Datatype datatype, TypeService ts, DatatypeModelRepositoryProvider dtmRepoProvider,
    boolean originalNames, boolean structureOnly) {
    this(datatype, ts, dtmRepoProvider, originalNames);
  }

  public static boolean isEcoreModelAvailable(Datatype... datatypes) {
    return true;
  }

  /** The custom datatypes that the fields of the datatype are of (items for lists). */
  public Collection<Datatype> getXsdReferences() {
    Set<Datatype> result = new LinkedHashSet<>();
    for (NamedTypedValue field : datatype.getInstanceProperties()) {
      Datatype item = ts.getType(ts.getType(field.getInstanceType()).getTypeof());
      if (!item.isSystemType() && !item.equals(datatype)) {
        result.add(item);
      }
    }
    return result;
  }

  public XSDSchema getXsdSchema() {
    return SchemaFactory.getSchema(getXsdSchemaDom().getOwnerDocument(), null);
  }

  public Element getXsdSchemaDom() {
    Document doc = newDocument();
    QName own = name(datatype);
    String ns = own.getNamespaceURI();
    Element schema = doc.createElementNS(XS, "xsd:schema");
    doc.appendChild(schema);
    schema.setAttribute("targetNamespace", ns);
    schema.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:tns", ns);
    Map<String, String> prefixes = new LinkedHashMap<>();
    prefixes.put(ns, "tns");
    Element type = doc.createElementNS(XS, "xsd:complexType");
    if (DatatypeUtils.isTopLevelAnonymousType(own)) {
      Element element = doc.createElementNS(XS, "xsd:element");
      element.setAttribute("name", DatatypeUtils.getOriginalQNameForTopLevelAnonymousType(own).getLocalPart());
      element.appendChild(type);
      schema.appendChild(element);
    } else {
      type.setAttribute("name", own.getLocalPart());
      schema.appendChild(type);
    }
    Element sequence = doc.createElementNS(XS, "xsd:sequence");
    type.appendChild(sequence);
    Set<QName> references = new LinkedHashSet<>();
    for (NamedTypedValue field : datatype.getInstanceProperties()) {
      Datatype fieldType = ts.getType(field.getInstanceType());
      Datatype item = ts.getType(fieldType.getTypeof());
      QName itemName = XmlSchemaTypeMappings.getXsType(item.getId());
      if (itemName == null) {
        itemName = name(item);
        if (!item.equals(datatype)) {
          references.add(itemName);
        }
      }
      String prefix = "xsd";
      if (!XS.equals(itemName.getNamespaceURI())) {
        prefix = prefixes.computeIfAbsent(itemName.getNamespaceURI(), n -> "ns" + prefixes.size());
        schema.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:" + prefix, itemName.getNamespaceURI());
      }
      Element element = doc.createElementNS(XS, "xsd:element");
      element.setAttribute("name", field.getName());
      element.setAttribute("type", prefix + ":" + itemName.getLocalPart());
      element.setAttribute("minOccurs", "0");
      if (fieldType.isListType()) {
        element.setAttribute("maxOccurs", "unbounded");
      }
      element.setAttribute("nillable", "true");
      sequence.appendChild(element);
    }
    Node first = schema.getFirstChild();
    for (QName reference : references) {
      boolean sameNamespace = reference.getNamespaceURI().equals(ns);
      Element directive = doc.createElementNS(XS, sameNamespace ? "xsd:include" : "xsd:import");
      if (!sameNamespace) {
        directive.setAttribute("namespace", reference.getNamespaceURI());
      }
      directive.setAttribute("schemaLocation", DatatypeXsdRefsHelper.toSchemaLocation(reference));
      schema.insertBefore(directive, first);
    }
    return schema;
  }

  private QName name(Datatype dt) {
    return originalNames && DatatypeUtils.isDeactivated(dt) ? DatatypeUtils.getOriginalQNameForDeactivatedType(dt)
      : dt.getQualifiedName();
  }

  /** Removes the application information (xsd:appinfo) from the annotations of a component (and of all the components
   * within it when deep). */
  public static void purgeAppInfoXsdAnnotations(XSDTypeDefinition component, boolean deep) {
    purge(component, deep);
  }

  public static void purgeAppInfoXsdAnnotations(XSDElementDeclaration component, boolean deep) {
    purge(component, deep);
  }

  private static void purge(XSDConcreteComponent component, boolean deep) {
    Element element = component.getElement();
    if (element == null) {
      return;
    }
    List<Node> appInfos = new ArrayList<>();
    NodeList all = element.getElementsByTagNameNS(XS, "appinfo");
    for (int i = 0; i < all.getLength(); i++) {
      Node annotation = all.item(i).getParentNode();
      if (deep || annotation.getParentNode() == element) {
        appInfos.add(all.item(i));
      }
    }
    for (Node appInfo : appInfos) {
      appInfo.getParentNode().removeChild(appInfo);
    }
  }

  private static Document newDocument() {
    try {
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      dbf.setNamespaceAware(true);
      return dbf.newDocumentBuilder().newDocument();
    } catch (ParserConfigurationException e) {
      throw new IllegalStateException(e);
    }
  }
}
