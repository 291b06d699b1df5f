/*
 * Maps a DatatypeHaul to and from its raw XSD schema element. marshal returns the stored element
 * as it is, and unmarshal wraps the given element in a new haul with nothing else set.
 */
package com.torneno.ix.xml.adapters;

import com.torneno.ix.data.DatatypeHaul;

import org.w3c.dom.Element;

public class DatatypeHaulAdapter extends XmlElementAdapter<DatatypeHaul> {

    @Override
    public Element marshal(DatatypeHaul v) throws Exception {
        return v.getRawXsdSchema();
    }

    @Override
    public DatatypeHaul unmarshal(Element v) throws Exception {
        DatatypeHaul dth = new DatatypeHaul();
        dth.setRawXsdSchema(v);
        return dth;
    }

}
