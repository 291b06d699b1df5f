/*
 * Converts a group security-map code between its Long constant and that constant's name as text
 * for JAXB. Unrecognised values on either side come back as null, and a null argument throws
 * NullPointerException because equals is called on it.
 */
package com.torneno.ix.xml.adapters;

import com.torneno.suiteapi.personalization.Group;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * XML adapter for Group.securityMap.
 */
public class GroupSecurityMapAdapter extends XmlAdapter<String, Long> {
    @Override
    public String marshal(Long l) throws Exception {
        String s = null;
        // Long.equals compares by value, so any Long holding the constant's number matches.
        if (l.equals(Group.SECURITYMAP_PUBLIC)) {
            s = "SECURITYMAP_PUBLIC";
        } else if (l.equals(Group.SECURITYMAP_TEAM)) {
            s = "SECURITYMAP_TEAM";
        } else if (l.equals(Group.SECURITYMAP_PERSONAL)) {
            s = "SECURITYMAP_PERSONAL";
        }
        return s;
    }

    @Override
    public Long unmarshal(String s) throws Exception {
        Long l = null;
        // Names must match exactly, including case, or the result is null.
        if (s.equals("SECURITYMAP_PUBLIC")) {
            l = Group.SECURITYMAP_PUBLIC;
        } else if (s.equals("SECURITYMAP_TEAM")) {
            l = Group.SECURITYMAP_TEAM;
        } else if (s.equals("SECURITYMAP_PERSONAL")) {
            l = Group.SECURITYMAP_PERSONAL;
        }
        return l;
    }
}
