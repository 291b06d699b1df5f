/*
 * Converts java.sql.Time to and from its XML Schema lexical time text for JAXB, delegating both
 * directions to XsdLexicalValueConverter; null handling is left to that converter.
 */
package com.torneno.ix.xml.adapters;

import com.torneno.common.xml.XsdLexicalValueConverter;

import java.sql.Time;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class TimeAdapter extends XmlAdapter<String, Time> {

    @Override
    public String marshal(Time v) throws Exception {
        return XsdLexicalValueConverter.convertToXsdLexicalTime(v);
    }

    @Override
    public Time unmarshal(String v) throws Exception {
        // Parsing rules for text that is not valid lexical time are those of the converter.
        return XsdLexicalValueConverter.convertFromXsdLexicalTime(v);
    }

}
