/*
 * Converts a ContentRoleMap to and from an XML form with a public attribute and repeated role
 * elements. marshal wraps the map in a ContentRoleMapWrapper whose getters read straight from it.
 * On reading, JAXB builds the wrapper with its no-arg constructor and fills a fresh map through
 * the setters, and unmarshal hands that map back. Null passes through as null in both directions.
 */
package com.torneno.ix.xml.adapters;

import com.torneno.suiteapi.content.ContentRole;
import com.torneno.suiteapi.content.ContentRoleMap;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlAdapter;

public class ContentRoleMapAdapter extends XmlAdapter<ContentRoleMapAdapter.ContentRoleMapWrapper, ContentRoleMap>
{

  @Override
  public ContentRoleMapWrapper marshal(ContentRoleMap crm) throws Exception 
  {
    return (crm == null) ? null : new ContentRoleMapWrapper(crm);
  }

  @Override
  public ContentRoleMap unmarshal(ContentRoleMapWrapper wrapper) throws Exception 
  {
    return (wrapper == null) ? null : wrapper.toContentRoleMap();
  }
  
  
  @XmlType( propOrder = {"roles", "public"})
  public static class ContentRoleMapWrapper
  {
    private ContentRoleMap crm;
    
    // JAXB uses this constructor when reading; the setters below write into this new map, which
    // toContentRoleMap later returns as the unmarshalled result.
    public ContentRoleMapWrapper()
    {
      this.crm = new ContentRoleMap();
    }

    public ContentRoleMapWrapper(ContentRoleMap crm)
    {
      this.crm = crm;
    }
    public ContentRoleMap toContentRoleMap()
    {
      return crm;
    }

    @XmlAttribute
    public boolean isPublic()
    {
      return crm.isPublic();
    }

    public void setPublic(boolean securityPublic)
    {
      crm.setPublic(securityPublic);
    }

    @XmlElement(name="role")
    public ContentRole[] getRoles()
    {
      return crm.getRoles();
    }

    public void setRoles(ContentRole[] roles)
    {
      crm.setRoles(roles);
    }
   
  }
}
