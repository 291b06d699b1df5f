/*
 * Adapts a TypedValue to and from a DOM Element for JAXB through TypedValueConverter, using the
 * ServiceContext given at construction. Marshalling wraps the converter's XML text in a typedValue
 * root, parses it and returns the root element; unmarshalling passes the element back to the
 * converter and casts the result. Null maps to null both ways.
 */
package com.torneno.ix.xml.adapters;

import com.torneno.process.xmlconversion.TypedValueConverter;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.util.DOMUtils;

import javax.xml.bind.annotation.adapters.XmlAdapter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * XmlAdapter for TypedValue.
 */
public class TypedValueAdapter extends XmlAdapter<Element, TypedValue> {

    /**
     * Used by every converter call; rejected when null at construction so the adapter methods
     * never see a missing context.
     */
    private final ServiceContext sc;
    
    public TypedValueAdapter(ServiceContext sc) {
        if (sc == null) {
            throw new NullPointerException("Null ServiceContext not allowed");
        }
        this.sc = sc;
    }
    
    @Override
    public Element marshal(TypedValue tv) throws Exception {
        if (tv == null) {
            return null;
        }
        TypedValueConverter converter = new TypedValueConverter();
        String xmlStr = converter.toXML(tv, null, sc);
        // The wrapper guarantees a single root element, which parsing a document requires,
        // whatever the converter's text contains.
        xmlStr = "<typedValue>" + xmlStr + "</typedValue>";
            
        Document doc = DOMUtils.parseDocument(xmlStr);
        return doc.getDocumentElement();
    }

    @Override
    public TypedValue unmarshal(Element e) throws Exception {
        if (e == null) {
            return null;
        }
        
        TypedValueConverter converter = new TypedValueConverter();
        // A result that is not a TypedValue fails here with ClassCastException.
        TypedValue tv = (TypedValue) converter.fromXML(e, null, sc);
        return tv;
    }
}
