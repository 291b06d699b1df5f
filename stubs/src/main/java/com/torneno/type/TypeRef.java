/* Stand-in for the server platform (not part of ix): a reference to a datatype by id, and in an ix package by qualified
 * name (the private field "uuid", which ix reads and writes by reflection). */
package com.torneno.type;

import com.torneno.ix.binding.BreadcrumbText;
import com.torneno.ix.data.binders.datatype.TypeRefBinder;
import com.torneno.ix.refs.ComplexForeignKey;
import com.torneno.ix.refs.ForeignKeyCustomBinder;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@ComplexForeignKey(nullable = false, breadcrumb = BreadcrumbText.SKIP)
@ForeignKeyCustomBinder(binder = TypeRefBinder.class)
@XmlAccessorType(XmlAccessType.FIELD)
public class TypeRef implements Serializable {
  private Long id;
  private String uuid;

  public TypeRef() {
  }

  public TypeRef(Long id) {
    this.id = id;
  }

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  @Override
  public String toString() {
    return "TypeRef[id=" + id + ", uuid=" + uuid + "]";
  }
}
