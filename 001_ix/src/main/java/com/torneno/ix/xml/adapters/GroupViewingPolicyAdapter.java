/*
 * Converts a group viewing-policy code between its Long constant and the constant's name as text
 * for JAXB. Only the two listed values are known; anything else maps to null, and a null argument
 * throws NullPointerException.
 */
package com.torneno.ix.xml.adapters;

import com.torneno.suiteapi.personalization.Group;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * XML adapter for Group.viewingPolicy.
 */
public class GroupViewingPolicyAdapter extends XmlAdapter<String, Long> {
    @Override
    public String marshal(Long l) throws Exception {
        String s = null;
        if (l.equals(Group.VIEWINGPOLICY_HIGH)) {
            s = "VIEWINGPOLICY_HIGH";
        } else if (l.equals(Group.VIEWINGPOLICY_LOW)) {
            s = "VIEWINGPOLICY_LOW";
        }
        return s;
    }

    @Override
    public Long unmarshal(String s) throws Exception {
        Long l = null;
        // Case-sensitive exact match; any other text returns null.
        if (s.equals("VIEWINGPOLICY_HIGH")) {
            l = Group.VIEWINGPOLICY_HIGH;
        } else if (s.equals("VIEWINGPOLICY_LOW")) {
            l = Group.VIEWINGPOLICY_LOW;
        }
        return l;
    }
}
