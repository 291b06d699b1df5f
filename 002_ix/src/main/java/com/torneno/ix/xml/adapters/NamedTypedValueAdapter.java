/*
 * Converts a NamedTypedValue to and from a DOM element shaped as a namedTypedValue wrapper,
 * holding a name element followed by the typed value's XML. Writing builds the whole fragment as
 * text and parses it into a document. Reading finds the name child and hands the whole wrapper
 * element to the same typed-value converter. Both directions pass the stored ServiceContext to
 * that converter.
 */
package com.torneno.ix.xml.adapters;

import com.torneno.process.xmltransformation.TypedValueAsXmlVariantTransformationHelper;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.process.XMLBuilderUtils;
import com.torneno.suiteapi.type.NamedTypedValue;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.util.DOMUtils;
import com.google.common.base.Preconditions;

import javax.xml.bind.annotation.adapters.XmlAdapter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Writes a NamedTypedValue to XML as a name element followed by the typed
 * value in its XML form, and reads it back.
 *
 */
@Deprecated
public class NamedTypedValueAdapter extends XmlAdapter<Element, NamedTypedValue> {

    private final ServiceContext sc;

    /**
     * Leaves sc null; that null is passed unchanged to both converter calls.
     */
    public NamedTypedValueAdapter() {
        sc = null;
    }

    public NamedTypedValueAdapter(ServiceContext sc) {
        this.sc = Preconditions.checkNotNull(sc, "Null ServiceContext not allowed");
    }

    /*
     * (non-Javadoc)
     * @see javax.xml.bind.annotation.adapters.XmlAdapter#marshal(java.lang.Object)
     */
    @Override
    public Element marshal(NamedTypedValue ntv) throws Exception {
        if (ntv == null) {
            return null;
        }
        
        // Built as text and then parsed, so the converter's output must be a well-formed fragment
        // or parseDocument fails.
        StringBuffer sb = new StringBuffer("<namedTypedValue>");
        String name = ntv.getName();
        // A null name becomes empty so a name element is always written.
        if (name == null) {
            name = "";
        }
        sb.append("<name>");
        XMLBuilderUtils.addCData(sb, name);
        sb.append("</name>");
        sb.append(TypedValueAsXmlVariantTransformationHelper.TypedValueConverter.toXML(ntv, null, sc));
        sb.append("</namedTypedValue>");
        Document doc = DOMUtils.parseDocument(sb.toString());
        return doc.getDocumentElement();
    }

    /*
     * (non-Javadoc)
     * @see javax.xml.bind.annotation.adapters.XmlAdapter#unmarshal(java.lang.Object)
     */
    @Override
    public NamedTypedValue unmarshal(Element e) throws Exception {
        if (e == null) {
            return null;
        }

        Node nameNode = DOMUtils.findFirstChildIgnoringNamespace(e, "name");
        String name = DOMUtils.getValue(nameNode);
        // The converter gets the outer element e, with the name child still in it, not just the
        // value part.
        TypedValue tv = TypedValueAsXmlVariantTransformationHelper.TypedValueConverter.fromXML(e, sc);
        return new NamedTypedValue(tv, name);
    }

}
