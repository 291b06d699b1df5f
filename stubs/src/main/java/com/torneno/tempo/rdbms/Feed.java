/* Stand-in for the server platform (not part of ix): a Tempo feed. */
package com.torneno.tempo.rdbms;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlType;
import javax.xml.namespace.QName;

@XmlType
public class Feed implements Serializable {
  /** The name of the feed's datatype. */
  public static final QName QNAME = new QName("http://www.appian.com/ae/types/2009", "TempoFeed");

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

  @Override
  public String toString() {
    return "Feed[" + id + ", " + uuid + ", " + name + "]";
  }
}
