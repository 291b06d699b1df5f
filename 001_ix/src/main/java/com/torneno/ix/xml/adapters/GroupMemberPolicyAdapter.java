/*
 * Converts a group member-policy code between its Long constant and that constant's name as text,
 * so JAXB can write the policy as a readable name. Any value matching none of the three constants
 * maps to null in either direction, and a null argument throws NullPointerException because equals
 * is called on it.
 */
package com.torneno.ix.xml.adapters;

import com.torneno.suiteapi.personalization.Group;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * XML adapter for Group.memberPolicy.
 */
public class GroupMemberPolicyAdapter extends XmlAdapter<String, Long> {
    @Override
    public String marshal(Long l) throws Exception {
        String s = null;
        // Long.equals compares numeric value, so a Long holding the same number matches even when
        // it is a different object from the constant.
        if (l.equals(Group.MEMBERPOLICY_AUTOMATIC)) {
            s = "MEMBERPOLICY_AUTOMATIC";
        } else if (l.equals(Group.MEMBERPOLICY_CLOSED)) {
            s = "MEMBERPOLICY_CLOSED";
        } else if (l.equals(Group.MEMBERPOLICY_EXCLUSIVE)) {
            s = "MEMBERPOLICY_EXCLUSIVE";
        }
        return s;
    }

    @Override
    public Long unmarshal(String s) throws Exception {
        Long l = null;
        // Matching is exact and case-sensitive; for example, "memberpolicy_closed" maps to null.
        if (s.equals("MEMBERPOLICY_AUTOMATIC")) {
            l = Group.MEMBERPOLICY_AUTOMATIC;
        } else if (s.equals("MEMBERPOLICY_CLOSED")) {
            l = Group.MEMBERPOLICY_CLOSED;
        } else if (s.equals("MEMBERPOLICY_EXCLUSIVE")) {
            l = Group.MEMBERPOLICY_EXCLUSIVE;
        }
        return l;
    }
}
