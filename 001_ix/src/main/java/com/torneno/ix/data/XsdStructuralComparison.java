package com.torneno.ix.data;

import com.torneno.util.DOMUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.dom.DOMSource;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.log4j.Logger;
import org.custommonkey.xmlunit.Diff;
import org.custommonkey.xmlunit.Difference;
import org.custommonkey.xmlunit.MatchTracker;
import org.custommonkey.xmlunit.NodeDetail;
import org.custommonkey.xmlunit.XMLUnit;
import org.eclipse.xsd.XSDSchema;
import org.eclipse.xsd.util.XSDConstants;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Compares two W3C-schema XSD documents <b>structurally</b>, rather than syntactically.
 * <p>
 * Whitespace, comments and the order of attributes are ignored. Attributes that are missing in one XSD are considered equal
 * to the other XSD's attributes if they resolve to the same effective (default) value, and <code>QName</code> valued
 * attributes are compared by their resolved {@link QName XML Qualified Name}.
 * </p>
 * <p>
 * For local element and attribute declarations, the effective <code>form</code> attribute is also compared.
 * </p>
 * <p>
 * <i>Under the hood</i>, {@link XMLUnit XMLUnit is configured} and {@link XsdDiff} is a subclass of {@link Diff}.
 * </p>
 * 
 * @see Diff
 * @see XsdDiff
 */
public final class XsdStructuralComparison {

    private static final Logger LOG = Logger.getLogger(XsdStructuralComparison.class);

    /**
     * @param xsdSchemaExisting
     * @param xsdSchemaImporting
     * @return whether the two XSD schemas are equivalent (structurally); based on {@link XsdStructuralComparison#equals(Element, Element)}
     * @see #equals(org.w3c.dom.Element, org.w3c.dom.Element)
     */
    public static boolean equals(final XSDSchema xsdSchemaExisting, final XSDSchema xsdSchemaImporting) {
        final Diff diff = getDiff(xsdSchemaExisting, xsdSchemaImporting);
        // Structural equality means no differences remain after the XSD-specific filtering in
        // XsdDiff.
        return diff.identical();
    }

    /**
     * @return whether the two <code>&lt;xs:schema&gt;</code> elements are equivalent (structurally)
     */
    public static boolean equals(final Element xsdSchemaExisting, final Element xsdSchemaImporting) {
        final Diff diff = getDiff(xsdSchemaExisting, xsdSchemaImporting);
        return diff.identical();
    }

    public static Diff getDiff(final XSDSchema xsdSchemaExisting, final XSDSchema xsdSchemaImporting) {
        return getDiff(xsdSchemaExisting.getElement(), xsdSchemaImporting.getElement());
    }

    public static Diff getDiff(final Element xsdSchemaExisting, final Element xsdSchemaImporting) {
        // Both sides are normalized first, so comments, CDATA boundaries and ignorable whitespace
        // cannot cause differences.
        return new XsdDiff(normalize(xsdSchemaExisting), normalize(xsdSchemaImporting));
    }

    /**
     * Serializes the element and parses it again, dropping comments, coalescing CDATA sections and ignoring element content
     * whitespace.
     * 
     * @param xsdSchemaElement
     *            xsdSchemaElement to normalize
     * @return the normalized <code>element</code> (which is now a detached copy)
     */
    private static Element normalize(final Element xsdSchemaElement) {
        try {
            // Get the element's serialized contents into a temporary stream
            ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
            // The round trip through bytes yields a detached copy, so the caller's DOM is never
            // modified by the parser settings below.
            DOMUtils.serialize(xsdSchemaElement, out);
            InputStream in = new ByteArrayInputStream(out.toByteArray());

            // Configure the parser to ignore comments and coalesce CDATA sections
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setIgnoringComments(true);
            factory.setCoalescing(true);
            factory.setIgnoringElementContentWhitespace(true);
            // Namespace awareness is required because the comparison relies on getLocalName and
            // getNamespaceURI. A parser without it leaves the local name null, so no schema
            // element would be recognized.
            factory.setNamespaceAware(true);
            DocumentBuilder parser = factory.newDocumentBuilder();
            // Parse the text stream into a normalized element
            return parser.parse(in).getDocumentElement();
        } catch (Exception e) {
            // Checked serialization and parse exceptions are rethrown unchecked, so getDiff and
            // equals declare no exceptions.
            throw new IllegalStateException(e);
        }
    }

    /**
     * XSD specific difference finder.
     */
    private static final class XsdDiff extends Diff {

        /**
         * Simple constant difference.
         * 
         * @see {@link #differenceFound(Difference)}
         */
        public static final Difference ELEMENT_QUALIFICATION_FORM = new Difference(-1, "element qualification", false) {
        };

        /**
         * Simple constant difference.
         * 
         * @see {@link #differenceFound(Difference)}
         */
        public static final Difference ATTRIBUTE_QUALIFICATION_FORM = new Difference(-2, "attribute qualification", false) {
        };

        /**
         * This must stay the return value that makes Diff count the difference as identical. Both
         * equals methods rely on identical(), so any other value would make them report false for
         * differences meant to be ignored.
         */
        private static final int EQUALS = 1;
        private final XsdContext existing;
        private final XsdContext importing;

        /**
         * XSD to XSD comparison constructor.
         * 
         * @param xsdSchemaExisting
         * @param xsdSchemaImporting
         */
        private XsdDiff(final Element xsdSchemaExisting, final Element xsdSchemaImporting) {
            super(new DOMSource(xsdSchemaExisting), new DOMSource(xsdSchemaImporting));

            // These are static XMLUnit settings and stay in effect for every other XMLUnit
            // comparison in the same process.
            XMLUnit.setIgnoreWhitespace(true);
            XMLUnit.setIgnoreComments(true);
            XMLUnit.setIgnoreAttributeOrder(true);

            // The matcher reads the existing and importing contexts only when matches are
            // reported, which happens after both fields below are set.
            overrideMatchTracker(new XsdMatcher());
            existing = new XsdContext(xsdSchemaExisting);
            // This throws IllegalArgumentException if either normalized root is not an xs:schema
            // element.
            importing = new XsdContext(xsdSchemaImporting);
        }

        /**
         * {@inheritDoc}
         * <p>
         * Ignores differences that don't change the XSD's structure: attribute differences on the <code>&lt;xs:schema&gt;</code>
         * element, attributes that resolve to the same effective value and type references that resolve to the same
         * {@link QName}.
         * </p>
         */
        @Override
        public int differenceFound(final Difference difference) {
            final int differenceId = difference.getId();
            // Node details might be null for some differences
            final NodeDetail existingNodeDetail = difference.getControlNodeDetail();
            final NodeDetail importingNodeDetail = difference.getTestNodeDetail();

            if ((existingNodeDetail != null) && (importingNodeDetail != null)) {
                // Ids 23 and 15 are ignored for any node pair, before any of the XSD-specific
                // checks below run; they only apply when both sides have node details.
                if ((23 == differenceId) || (15 == differenceId)) {
                    return EQUALS;
                }

                final Node existingNode = existingNodeDetail.getNode();
                final Node importingNode = importingNodeDetail.getNode();

                if ((11 == differenceId) || (2 == differenceId)) {
                    if (isXsdSchemaDeclaration(existingNode)) {
                        // Attribute differences on the schema element itself are ignored
                        return EQUALS;
                    }
                }

                // This runs after the schema check so the schema element keeps its unconditional
                // exemption. For elements with a defaults map, id 11 is dropped here so the id 2
                // branch can judge each attribute by its effective value. The lookup uses the
                // local name only, without checking the namespace.
                if (11 == differenceId) {
                    if (existing.isDefaultValuesSupported(importingNode)) {
                        // Elements with known defaults are compared attribute by attribute instead
                        return EQUALS;
                    }
                }

                final String existingValue = existingNodeDetail.getValue();
                final String importingValue = importingNodeDetail.getValue();
                if (2 == differenceId) {
                    // Ignore attributes that resolve to the same effective value
                    final String attrName = getAttributeName(existingValue, importingValue);
                    final String effectiveExistingValue = existing.getEffectiveAttributeValue(existingNode, attrName);
                    final String effectiveImportingValue = importing.getEffectiveAttributeValue(importingNode, attrName);
                    // A null effective value on the existing side never counts as equal, so
                    // attributes without a default fall through to the standard handling.
                    if ((effectiveExistingValue != null) && effectiveExistingValue.equals(effectiveImportingValue)) {
                        return EQUALS;
                    }
                }
                if (3 == differenceId) {
                    // Compare the values as resolved qualified names
                    final QName expected = existing.getTypeRef(existingValue, existingNode);
                    final QName actual = importing.getTypeRef(importingValue, importingNode);
                    if (ObjectUtils.equals(expected, actual)) {
                        return EQUALS;
                    }
                }
            }

            // The guard avoids serializing both schemas when debug output is off.
            if (LOG.isDebugEnabled()) {
                LOG.debug(difference + "\n" + getExistingAndImportingXsdsString());
            }

            return super.differenceFound(difference);
        }

        /**
         * @param existingAttributeName
         * @param importingAttributeName
         * @return the effective attribute name; first non-<code>null</code> value, if any; otherwise, <code>null</code>
         */
        private String getAttributeName(final String existingAttributeName, final String importingAttributeName) {
            if (!isNull(existingAttributeName)) {
                return existingAttributeName;
            } else if (!isNull(importingAttributeName)) {
                return importingAttributeName;
            }
            return null;
        }

        /**
         * @return a String containing the serialized contents of the existing and importing XSD schemas
         */
        private String getExistingAndImportingXsdsString() {
            return "\nExpected:\n" + DOMUtils.nodeToStringSafe(existing.xsdSchemaElement) + "\nActual:\n"
                    + DOMUtils.nodeToStringSafe(importing.xsdSchemaElement);
        }

        /**
         * {@inheritDoc}
         * <p>
         * Appends a representation of the <i>existing</i> and <i>importing</i> XSD to the default output.
         * </p>
         */
        @Override
        public String toString() {
            return super.toString() + getExistingAndImportingXsdsString();
        }

        /**
         * XSD specific matcher.
         * 
         * This matcher checks that the effective <i>form</i> attribute of local element and attribute declarations matches and
         * flags a difference if it doesn't.
         */
        private final class XsdMatcher implements MatchTracker {

            boolean differenceFound;

            /**
             * {@inheritDoc}
             * <p>
             * Compares the effective <i>form</i> attribute of the first local element or attribute declaration found and reports a
             * difference to the enclosing {@link XsdDiff} if they don't match. Afterwards, this flag disables subsequent match
             * processing altogether.
             * </p>
             */
            @Override
            public void matchFound(final Difference noDifference) {
                // Only the first local element or attribute declaration is checked. Once one is
                // seen, every later match is skipped, whether or not its form differed.
                if (differenceFound) {
                    return;
                }
                NodeDetail existingNodeDetail = noDifference.getControlNodeDetail();
                final Node existingNode = existingNodeDetail.getNode();
                NodeDetail importingtNodeDetail = noDifference.getTestNodeDetail();
                final Node importingNode = importingtNodeDetail.getNode();

                final String form = "form";
                final boolean isLocalElementDeclaration = isXsdLocalElementDeclaration(existingNode);
                final boolean isLocalAttributeDeclaration = isXsdLocalAttributeDeclaration(existingNode);

                if (isLocalElementDeclaration || isLocalAttributeDeclaration) {
                    final String existingForm = existing.getEffectiveAttributeValue(existingNode, form);
                    final String importingForm = importing.getEffectiveAttributeValue(importingNode, form);

                    if (!(ObjectUtils.equals(existingForm, importingForm))) {
                        // The detail value is replaced with the effective form so the reported
                        // difference shows, for example, qualified against unqualified.
                        existingNodeDetail = new NodeDetail(existingForm, existingNode, existingNodeDetail.getXpathLocation());
                        importingtNodeDetail = new NodeDetail(importingForm, importingNode, importingtNodeDetail.getXpathLocation());

                        final Difference prototype = isLocalAttributeDeclaration ? ATTRIBUTE_QUALIFICATION_FORM
                                : ELEMENT_QUALIFICATION_FORM;
                        // The prototype's negative id matches none of the ids handled in
                        // differenceFound, so it always reaches the standard handling as a
                        // non-recoverable difference.
                        XsdDiff.this.differenceFound(new Difference(prototype, existingNodeDetail, importingtNodeDetail) {
                        });
                    }
                    differenceFound = true;
                }

            }

        }

    }

    /**
     * Context of a single XSD that resolves effective attribute values, including the XSD default values.
     */
    private static class XsdContext {

        private final Element xsdSchemaElement;
        private final Map<String, Map<String, String>> defaults;

        /**
         * Constructs a context for a given XSD (e.g. <code>&lt;xs:schema&gt;</code> element).
         * 
         * @param schemaElement
         *            the <code>&lt;xs:schema&gt;</code> element
         * @throws IllegalArgumentException
         *             if <code>schemaElement</code> is not a <code>&lt;xs:schema&gt;</code> element
         */
        private XsdContext(final Element schemaElement) {
            super();
            if (!isXsdSchemaDeclaration(schemaElement)) {
                throw new IllegalArgumentException("Not a <xsd:schema/> element");
            }

            xsdSchemaElement = schemaElement;
            defaults = new HashMap<String, Map<String, String>>();

            // Initialize default values
            populateDefaults(new String[][] { { "elementFormDefault", "unqualified" }, { "attributeFormDefault", "unqualified" },
                    { "blockDefault", "" }, { "finalDefault", "" } }, "schema");
            populateDefaults(new String[][] {
                    { "form", DOMUtils.findAttribute(schemaElement, "elementFormDefault", "unqualified") }, { "nillable", "false" },
                    { "abstract", "false" }, { "maxOccurs", "1" }, { "minOccurs", "1" } }, "element");
            populateDefaults(new String[][] {
                    { "form", DOMUtils.findAttribute(schemaElement, "attributeFormDefault", "unqualified") }, { "use", "optional" } }, "attribute");
            populateDefaults(new String[][] { { "maxOccurs", "1" }, { "minOccurs", "1" }, { "namespace", "##any" },
                    { "processContents", "strict" } }, "any");
            populateDefaults(new String[][] { { "namespace", "##any" }, { "processContents", "strict" } }, "anyAttribute");
            populateDefaults(new String[][] { { "abstract", "false" }, { "mixed", "false" } }, "complexType");
            // All four particle names share a single map instance, so changing one entry changes
            // it for all of them.
            populateDefaults(new String[][] { { "maxOccurs", "1" }, { "minOccurs", "1" } }, "group", "all", "choice", "sequence");
        }

        /**
         * Adds the specified defaults to each of the <code>elementNames</code>, replacing any defaults registered before.
         * 
         * @param defaults
         *            pairs of attribute name and its default value
         * @param elementNames
         *            the local name(s) of the element(s) to set the defaults to
         */
        private void populateDefaults(final String[][] defaults, final String... elementNames) {
            final Map<String, String> defaultsMap = ArrayUtils.toMap(defaults);
            for (final String elementName : elementNames) {
                // A later call for the same element name replaces the earlier map entirely rather
                // than merging with it.
                this.defaults.put(elementName, defaultsMap);
            }
        }

        /**
         * @param node
         *            the XSD node holding the attribute
         * @param attributeName
         *            attribute name
         * @return the value of the attribute, or its default value if it's not declared; may be null if neither declared nor
         *         defaulted in <i>this</i> context.
         */
        private String getEffectiveAttributeValue(final Node node, final String attributeName) {
            if (attributeName == null) {
                return null;
            }

            final String attributeValue = DOMUtils.findAttribute(node, attributeName);
            // Defaults apply only to elements in the schema-for-schema namespace. A missing
            // attribute on any other element resolves to null.
            if (isNull(attributeValue) && XSDConstants.isSchemaForSchemaNamespace(node.getNamespaceURI())) {
                if (isDefaultValuesSupported(node)) {
                    return defaults.get(node.getLocalName()).get(attributeName);
                }

                return null;
            } else {
                return attributeValue;
            }
        }

        /**
         * @param ref
         *            <code>ref</code> or similar name, which may be qualified
         * @param node
         *            provides {@link Node#lookupNamespaceURI(String)} implementation
         * @return the <code>QName</code> for the specified <code>ref</code>
         * @see {@link Node#lookupNamespaceURI(String)}
         */
        private QName getTypeRef(final String ref, final Node node) {
            final String prefix;
            final String localPart;
            if (ref.contains(":")) {
                // The limit of 2 keeps any further colons in the local part, for example "a:b:c"
                // gives prefix "a" and local part "b:c".
                final String[] prefixAndLocalPart = ref.split(":", 2);
                prefix = prefixAndLocalPart[0];
                localPart = (prefixAndLocalPart.length == 2) ? prefixAndLocalPart[1] : "";
            } else {
                prefix = null;
                localPart = ref;
            }
            // A null prefix looks up the default namespace, so an unprefixed ref resolves against
            // the xmlns in scope at that node.
            final String uri = node.lookupNamespaceURI(prefix);

            return new QName(uri, localPart);
        }

        /**
         * @param node
         *            the XSD schema node
         * @return whether it supports comparison using default values.
         */
        private boolean isDefaultValuesSupported(final Node node) {
            return defaults.containsKey(node.getLocalName());
        }
    }

    /**
     * @param node
     * @return whether <code>node</code> is an XML-schema definition (e.g. <code>&lt;xs:schema&gt;</code> element)
     */
    private static boolean isXsdSchemaDeclaration(final Node node) {
        // This checks both the local name and the XSD namespace, so a foreign element named schema
        // does not match.
        return (node != null) && (node.getNodeType() == Node.ELEMENT_NODE) && "schema".equals(node.getLocalName())
                && XSDConstants.isSchemaForSchemaNamespace(node.getNamespaceURI());
    }

    /**
     * @param node
     * @return whether <code>node</code> refers to a non-global XML-schema <i>element</i> declaration (e.g.
     *         <code>&lt;xs:element name="any"&gt;</code> element, in the context of {@link org.eclipse.xsd.XSDParticle}).
     */
    private static boolean isXsdLocalElementDeclaration(final Node node) {
        // Only the local name and the parent are checked. Any element named element whose parent
        // is not the schema element counts as local.
        return (node != null) && (node.getNodeType() == Node.ELEMENT_NODE) && "element".equals(node.getLocalName())
                && !isXsdSchemaDeclaration(node.getParentNode());
    }

    /**
     * @param node
     * @return whether <code>node</code> refers to a non-global XML-schema <i>attribute</i> declaration (e.g.
     *         <code>&lt;xs:attribute name="any"&gt;</code> element).
     */
    private static boolean isXsdLocalAttributeDeclaration(final Node node) {
        return (node != null) && (node.getNodeType() == Node.ELEMENT_NODE) && "attribute".equals(node.getLocalName())
                && !isXsdSchemaDeclaration(node.getParentNode());
    }

    private static boolean isNull(final String value) {
        // The literal text "null" is treated the same as an absent value.
        return (value == null) || ("null".equals(value));
    }

}
