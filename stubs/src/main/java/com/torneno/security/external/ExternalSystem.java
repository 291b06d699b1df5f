/* Stand-in for the server platform (not part of ix): third-party credentials: a system with a unique key and name and its
 * credential fields. */
package com.torneno.security.external;

import com.torneno.rdbms.hb.PersistentEntity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

public class ExternalSystem implements PersistentEntity {
  private Long id;
  private String uuid;
  private String key;
  private String name;
  private List<SecuredAttribute> attributes = new ArrayList<>();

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

  public String getKey() {
    return key;
  }

  public void setKey(String key) {
    this.key = key;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  @XmlElement(name = "attribute")
  public List<SecuredAttribute> getAttributes() {
    return attributes;
  }

  public void setAttributes(List<SecuredAttribute> attributes) {
    this.attributes = attributes;
  }

  @XmlTransient
  public Map<String, SecuredAttribute> getAttributesByKey() {
    Map<String, SecuredAttribute> byKey = new LinkedHashMap<>();
    for (SecuredAttribute attribute : attributes) {
      byKey.put(attribute.getKey(), attribute);
    }
    return byKey;
  }
}
