/* Stand-in for the server platform (not part of ix): an attribute of a group type or group (name, type, value). */
package com.torneno.suiteapi.personalization;

import com.torneno.ix.binding.BreadcrumbText;
import com.torneno.ix.data.binders.GroupAttributeBinder;
import com.torneno.ix.refs.ComplexForeignKey;
import com.torneno.ix.refs.ForeignKeyCustomBinder;

import java.io.Serializable;

@ComplexForeignKey(nullable = true, breadcrumb = BreadcrumbText.SKIP)
@ForeignKeyCustomBinder(binder = GroupAttributeBinder.class)
public class Attribute implements Serializable {
  private static final String[] TYPE_NAMES = {"Boolean", "Text", "Integer", "Float", "Date", "", "", "User", "Group"};

  private String name;
  private Integer type;
  private Object value;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  /** 0 boolean, 1 text, 2 integer, 3 float, 4 date, 7 user (value: username), 8 group (value: Integer group id). */
  public Integer getType() {
    return type;
  }

  public void setType(Integer type) {
    this.type = type;
  }

  public Object getValue() {
    return value;
  }

  public void setValue(Object value) {
    this.value = value;
  }

  public String getTypeName() {
    return type != null && type >= 0 && type < TYPE_NAMES.length ? TYPE_NAMES[type] : String.valueOf(type);
  }

  public static Attribute findAttributeByName(Attribute[] attributes, String name) {
    if (attributes != null) {
      for (Attribute a : attributes) {
        if (a != null && a.getName() != null && a.getName().equals(name)) {
          return a;
        }
      }
    }
    return null;
  }

  @Override
  public String toString() {
    return name + "(" + getTypeName() + ")=" + value;
  }
}
