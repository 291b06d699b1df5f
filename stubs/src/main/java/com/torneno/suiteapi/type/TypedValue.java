/* Stand-in for the server platform (not part of ix): a value with the id of its datatype. Values: String, Long (integers
 * and object ids), Double, Boolean, java.sql.Date/Time/Timestamp, QName (datatypes on export), arrays for lists, Object[]
 * in field order for records, TypedValue for variants, Map<TypedValue,TypedValue> for dictionaries. In an ix package a
 * property of this type is written by TypedValueAdapter (@XmlAnyElement); its references are bound by TypedValueBinder. */
package com.torneno.suiteapi.type;

import com.torneno.ix.binding.BreadcrumbText;
import com.torneno.ix.data.binders.datatype.TypedValueBinder;
import com.torneno.ix.refs.ComplexForeignKey;
import com.torneno.ix.refs.ForeignKeyCustomBinder;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

@ComplexForeignKey(nullable = false, breadcrumb = BreadcrumbText.SKIP)
@ForeignKeyCustomBinder(binder = TypedValueBinder.class)
public class TypedValue implements Serializable {
  private Long instanceType;
  private Object value;

  public TypedValue() {
  }

  public TypedValue(Long instanceType) {
    this.instanceType = instanceType;
  }

  public TypedValue(Long instanceType, Object value) {
    this.instanceType = instanceType;
    this.value = value;
  }

  public Long getInstanceType() {
    return instanceType;
  }

  public void setInstanceType(Long instanceType) {
    this.instanceType = instanceType;
  }

  public Object getValue() {
    return value;
  }

  public void setValue(Object value) {
    this.value = value;
  }

  @Override
  public boolean equals(Object o) {
    if (o == null || o.getClass() != getClass()) {
      return false;
    }
    TypedValue tv = (TypedValue) o;
    return Objects.equals(instanceType, tv.instanceType) && Objects.deepEquals(value, tv.value);
  }

  @Override
  public int hashCode() {
    return Objects.hash(instanceType, Arrays.deepHashCode(new Object[] {value}));
  }

  @Override
  public String toString() {
    return "TypedValue[" + instanceType + ": " + Arrays.deepToString(new Object[] {value}) + "]";
  }
}
