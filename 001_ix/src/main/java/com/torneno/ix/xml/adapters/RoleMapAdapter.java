package com.torneno.ix.xml.adapters;

import com.torneno.suiteapi.common.Role;
import com.torneno.suiteapi.common.RoleMap;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * XML adapter for RoleMap objects.
 */
public class RoleMapAdapter extends XmlAdapter<RoleMapAdapter.RoleMapWrapper, RoleMap> {
    @Override
    public RoleMapWrapper marshal(RoleMap v) throws Exception {
        return v == null ? null : new RoleMapWrapper(v);
    }

    @Override
    public RoleMap unmarshal(RoleMapWrapper v) throws Exception {
        return v == null ? null : v.toRoleMap();
    }

    // Need wrapper class to support marshalling of arrays of roles.
    public static class RoleMapWrapper {
        private RoleMap rm;
        
        /**
         * Default constructor. Called by JAXB object factory when unmarshalling our object.
         */
        public RoleMapWrapper() {
            rm = new RoleMap();
        }

        public RoleMapWrapper(RoleMap rm) {
            this.rm = rm;
        }

        public RoleMap toRoleMap() {
            return rm;
        }

        @XmlElement(name = "role")
        public Role[] getRoles() {
            return rm.getRoles();
        }

        public void setRoles(Role[] roles) {
            rm.setRoles(roles);
        } 
    }
}
