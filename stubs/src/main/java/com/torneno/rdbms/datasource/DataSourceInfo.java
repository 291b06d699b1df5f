/* Stand-in for the server platform (not part of ix): a data source: database type, JDBC connection URL and credentials. The
 * password is kept encrypted with the host key and never leaves the host (it is not exported). */
package com.torneno.rdbms.datasource;

import com.torneno.rdbms.hb.PersistentEntity;

import javax.xml.bind.annotation.XmlTransient;

public class DataSourceInfo implements PersistentEntity {
  private Long id;
  private String uuid;
  private String name;
  private DatabaseType type;
  private String connectionUrl;
  private String username;
  private String password;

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

  public DatabaseType getType() {
    return type;
  }

  public void setType(DatabaseType type) {
    this.type = type;
  }

  public String getConnectionUrl() {
    return connectionUrl;
  }

  public void setConnectionUrl(String connectionUrl) {
    this.connectionUrl = connectionUrl;
  }

  public String getUsername() {
    return username;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  /** The encrypted password. */
  @XmlTransient
  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }
}
