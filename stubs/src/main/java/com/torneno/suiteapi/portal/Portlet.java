/* Stand-in for the server platform (not part of ix): a portlet: its type and parameters. Inside a page it is a
 * reference to the portlet, by id (bound through the uuid). */
package com.torneno.suiteapi.portal;

import com.torneno.ix.binding.BreadcrumbText;
import com.torneno.ix.refs.ForeignKey;
import com.torneno.ix.xml.adapters.PortletParamsAdapter;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlType
public class Portlet implements Serializable {
  private Long id;
  private String uuid;
  private String name;
  private String description;
  private String portletType;
  private boolean shareable;
  private Map<String, Object> parameters = new LinkedHashMap<>();
  private PortalRoleMap roleMap;

  @ForeignKey(type = "portlet", uuidField = "uuid", nullable = false, breadcrumb = BreadcrumbText.SKIP)
  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public String getUuid() {
    return uuid;
  }

  public void setUuid(String uuid) {
    this.uuid = uuid;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  /** The id of the portlet type. */
  public String getPortletType() {
    return portletType;
  }

  public void setPortletType(String portletType) {
    this.portletType = portletType;
  }

  public boolean isShareable() {
    return shareable;
  }

  public void setShareable(boolean shareable) {
    this.shareable = shareable;
  }

  @XmlAnyElement
  @XmlJavaTypeAdapter(PortletParamsAdapter.class)
  public Map<String, Object> getParameters() {
    return parameters;
  }

  public void setParameters(Map<String, Object> parameters) {
    this.parameters = parameters;
  }

  @XmlTransient
  public PortalRoleMap getRoleMap() {
    return roleMap;
  }

  public void setRoleMap(PortalRoleMap roleMap) {
    this.roleMap = roleMap;
  }

  @Override
  public String toString() {
    return "Portlet[" + id + ", " + uuid + ", " + name + ", " + portletType + "]";
  }
}
