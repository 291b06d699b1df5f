/*
 * Converts java.sql.Date values to and from XSD lexical date strings for JAXB, sending both
 * directions through XsdLexicalValueConverter so that export and import share one format.
 */
package com.torneno.ix.xml.adapters;

import com.torneno.common.xml.XsdLexicalValueConverter;

import java.sql.Date;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class DateAdapter extends XmlAdapter<String, Date> {

    @Override
    public String marshal(Date v) throws Exception {
        return XsdLexicalValueConverter.convertToXsdLexicalDate(v);
    }

    @Override
    public Date unmarshal(String v) throws Exception {
        return XsdLexicalValueConverter.convertFromXsdLexicalDate(v);
    }

}
