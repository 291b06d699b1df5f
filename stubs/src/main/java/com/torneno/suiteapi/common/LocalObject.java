/* Stand-in for the server platform (not part of ix): a reference to a platform object by type number
 * (ObjectTypeMapping) and id, or by string id (usernames; uuids in a package). ix binds it with its LocalObjectBinder. */
package com.torneno.suiteapi.common;

import com.torneno.ix.binding.BreadcrumbText;
import com.torneno.ix.data.binders.LocalObjectBinder;
import com.torneno.ix.refs.ComplexForeignKey;
import com.torneno.ix.refs.ForeignKeyCustomBinder;

import java.io.Serializable;

@ComplexForeignKey(nullable = false, breadcrumb = BreadcrumbText.SKIP)
@ForeignKeyCustomBinder(binder = LocalObjectBinder.class)
public class LocalObject implements Serializable {
  private Integer type;
  private Long id;
  private String stringId;

  public Integer getType() {
    return type;
  }

  public void setType(Integer type) {
    this.type = type;
  }

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public String getStringId() {
    return stringId;
  }

  public void setStringId(String stringId) {
    this.stringId = stringId;
  }
}
