/* Stand-in for the server platform (not part of ix): an entity of a data store: a name and the datatype it keeps. */
package com.torneno.type.external.config;

import com.torneno.ix.binding.BreadcrumbText;
import com.torneno.ix.refs.HasForeignKeys;
import com.torneno.type.TypeRef;

import java.io.Serializable;

public class PersistedEntity implements Serializable {
  private String uuid;
  private String name;
  private TypeRef type;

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

  @HasForeignKeys(breadcrumb = BreadcrumbText.SKIP)
  public TypeRef getType() {
    return type;
  }

  public void setType(TypeRef type) {
    this.type = type;
  }
}
