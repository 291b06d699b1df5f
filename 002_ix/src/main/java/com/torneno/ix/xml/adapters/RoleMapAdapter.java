/*
 * Lets JAXB read and write a RoleMap through a wrapper that exposes its roles as repeated role
 * elements. The wrapper holds the RoleMap itself and reads and writes roles through it. A null
 * value on either side maps to null.
 */
package com.torneno.ix.xml.adapters;

import com.torneno.suiteapi.common.Role;
import com.torneno.suiteapi.common.RoleMap;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlAdapter;

public class RoleMapAdapter extends XmlAdapter<RoleMapAdapter.RoleMapWrapper, RoleMap> {

    @Override
    public RoleMapWrapper marshal(RoleMap roleMap) throws Exception {
      return roleMap == null ? null : new RoleMapWrapper(roleMap);
    }

    @Override
    public RoleMap unmarshal(RoleMapWrapper wrapper) throws Exception {
      return wrapper == null ? null : wrapper.toRoleMap();
    }

    @XmlType(propOrder = "roles")
    public static class RoleMapWrapper {
      private RoleMap rm;
  
      /**
       * JAXB builds the wrapper with this constructor, so setRoles has a fresh map to fill;
       * toRoleMap then returns that map.
       */
      public RoleMapWrapper() {
        rm =  new RoleMap();
      }
      
      public RoleMapWrapper(RoleMap rm) {
          // Keeps the given instance itself, so getRoles reads straight from the caller's map.
          this.rm = rm;
      }
  
      public RoleMap toRoleMap() {
        return rm;
      }
      
      //@formatter:off
      @XmlElement( name = "role")
      //@formatter:on
      public Role[] getRoles() {
        return rm.getRoles();
      }
  
      public void setRoles(Role[] roles){
          rm.setRoles(roles);
      }
    }
}
