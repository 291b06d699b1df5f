/* Stand-in for the server platform (not part of ix): a discussion forum. */
package com.torneno.suiteapi.forums;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlType;

@XmlType(propOrder = {"id", "uuid", "name", "description"})
public class Forum implements Serializable {
  private Long id;
  private String uuid;
  private String name;
  private String description;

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
}
