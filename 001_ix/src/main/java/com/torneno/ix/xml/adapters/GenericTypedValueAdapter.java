/*
 * Serializes a GenericTypedVariable as a DOM element by delegating to a TypedValueAdapter built on
 * the same service context. On read, it wraps the resulting typed value in a new
 * GenericTypedVariable.
 */
package com.torneno.ix.xml.adapters;

import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.process.GenericTypedVariable;
import com.torneno.suiteapi.type.TypedValue;

import javax.xml.bind.annotation.adapters.XmlAdapter;

import org.w3c.dom.Element;

@SuppressWarnings("unchecked")
public class GenericTypedValueAdapter extends XmlAdapter<Element, GenericTypedVariable> {

    private final ServiceContext sc;

    public GenericTypedValueAdapter(ServiceContext sc) {
        // The service context is required up front because every conversion builds a
        // TypedValueAdapter from it.
        if (sc == null) {
            throw new NullPointerException("Null ServiceContext not allowed");
        }
        this.sc = sc;
    }

    @Override
    public Element marshal(GenericTypedVariable gtv) throws Exception {
        return new TypedValueAdapter(sc).marshal(gtv);
    }

    @Override
    public GenericTypedVariable unmarshal(Element e) throws Exception {
        TypedValue tv = new TypedValueAdapter(sc).unmarshal(e);
        // A null typed value yields null rather than an empty variable.
        if (tv == null) {
            return null;
        }
        return new GenericTypedVariable(tv);
    }

}
