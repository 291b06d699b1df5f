/*
 * Adapts a NamedTypedValue to and from a DOM Element for JAXB by delegating to
 * NamedTypedValueConverter with the ServiceContext supplied at construction. Marshalling wraps the
 * converter's XML text in a namedTypedValue root, parses it and returns that root element;
 * unmarshalling hands the element back to the converter. Null maps to null both ways.
 */
package com.torneno.ix.xml.adapters;

import com.torneno.process.xmlconversion.NamedTypedValueConverter;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.type.NamedTypedValue;
import com.torneno.util.DOMUtils;

import javax.xml.bind.annotation.adapters.XmlAdapter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * XmlAdapter for NamedTypedValue.
 */
public class NamedTypedValueAdapter extends XmlAdapter<Element, NamedTypedValue> {

    /**
     * Passed to every converter call; the constructor rejects null, so marshal and unmarshal need
     * no check of their own.
     */
    private final ServiceContext sc;
    
    public NamedTypedValueAdapter(ServiceContext sc) {
        if (sc == null) {
            throw new NullPointerException("Null ServiceContext not allowed");
        }
        this.sc = sc;
    }
    
    @Override
    public Element marshal(NamedTypedValue ntv) throws Exception {
        if (ntv == null) {
            return null;
        } else {
            NamedTypedValueConverter converter = new NamedTypedValueConverter();
            String xmlStr = converter.toXML(ntv, null, sc);
            // The wrapper makes the text a single-rooted document, which parsing requires,
            // whatever the converter's output holds.
            xmlStr = "<namedTypedValue>" + xmlStr + "</namedTypedValue>";
            
            Document doc = DOMUtils.parseDocument(xmlStr);
            return doc.getDocumentElement();
        }
    }

    @Override
    public NamedTypedValue unmarshal(Element e) throws Exception {
        if (e == null) {
            return null;
        } else {
            NamedTypedValueConverter converter = new NamedTypedValueConverter();
            // The converter's result is cast, so anything other than a NamedTypedValue raises
            // ClassCastException here.
            NamedTypedValue ntv = (NamedTypedValue) converter.fromXML(e, null, sc);
            return ntv;
        }
    }

}
