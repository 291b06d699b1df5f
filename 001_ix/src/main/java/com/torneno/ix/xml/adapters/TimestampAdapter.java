/*
 * Converts java.sql.Timestamp to and from its XML Schema lexical dateTime text for JAXB,
 * delegating both directions to XsdLexicalValueConverter; null handling is left to that converter.
 */
package com.torneno.ix.xml.adapters;

import com.torneno.common.xml.XsdLexicalValueConverter;

import java.sql.Timestamp;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class TimestampAdapter extends XmlAdapter<String, Timestamp> {

    @Override
    public String marshal(Timestamp v) throws Exception {
        return XsdLexicalValueConverter.convertToXsdLexicalDateTime(v);
    }

    @Override
    public Timestamp unmarshal(String v) throws Exception {
        // Text that is not valid lexical dateTime is handled by the converter's parsing rules.
        return XsdLexicalValueConverter.convertFromXsdLexicalDateTime(v);
    }

}
