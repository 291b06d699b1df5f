/*
 * Lets JAXB read and write a ContentRoleMap as an element with a public attribute and repeated
 * role elements. It does this by wrapping the map in a bean whose properties forward to it. A null
 * map stays null in both directions.
 */
package com.torneno.ix.xml.adapters;

import com.torneno.suiteapi.common.Role;
import com.torneno.suiteapi.content.ContentRole;
import com.torneno.suiteapi.content.ContentRoleMap;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.adapters.XmlAdapter;

public class ContentRoleMapAdapter extends XmlAdapter<ContentRoleMapAdapter.ContentRoleMapWrapper, ContentRoleMap> {

    @Override
    public ContentRoleMapWrapper marshal(ContentRoleMap v) throws Exception {
        return v == null ? null : new ContentRoleMapWrapper(v);
    }

    @Override
    public ContentRoleMap unmarshal(ContentRoleMapWrapper v) throws Exception {
        return v == null ? null : v.toContentRoleMap();
    }

    public static class ContentRoleMapWrapper {

        private ContentRoleMap crm;

        /**
         * JAXB builds the wrapper through this constructor, so the wrapper starts with an empty
         * map for the setters to fill.
         */
        public ContentRoleMapWrapper() {
            crm = new ContentRoleMap();
        }

        public ContentRoleMapWrapper(ContentRoleMap crm) {
            this.crm = crm;
        }

        public ContentRoleMap toContentRoleMap() {
            return crm;
        }

        @XmlAttribute
        public boolean isPublic() {
            return crm.isPublic();
        }

        public void setPublic(boolean securityPublic) {
            crm.setPublic(securityPublic);
        }

        @XmlElement(name = "role")
        public ContentRole[] getRoles() {
            return crm.getRoles();
        }

        public void setRoles(ContentRole[] roles) {
            // The array reaches the Role[] setter through a cast via Object.
            crm.setRoles((Role[]) (Object) roles);
        }

    }

}
