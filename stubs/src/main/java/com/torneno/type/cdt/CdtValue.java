/* Stand-in for the server platform (not part of ix): the base of the views of system CDT values. A record value is an
 * Object[] in the order of its datatype's fields; a view reads and writes that array in place. */
package com.torneno.type.cdt;

import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.NamedTypedValue;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.ExtendedDataTypeProvider;

import java.util.Arrays;

abstract class CdtValue {
  final ExtendedDataTypeProvider dtp;
  final Datatype datatype;
  final Object[] values;

  CdtValue(Datatype datatype, Object[] values, ExtendedDataTypeProvider dtp) {
    this.dtp = dtp;
    this.datatype = datatype;
    this.values = values == null ? new Object[datatype.getInstanceProperties().length] : values;
  }

  CdtValue(TypedValue tv, ExtendedDataTypeProvider dtp) {
    this(dtp.getType(tv.getInstanceType()), (Object[]) tv.getValue(), dtp);
  }

  private int index(String field) {
    NamedTypedValue[] props = datatype.getInstanceProperties();
    for (int i = 0; i < props.length; i++) {
      if (props[i].getName().equals(field)) {
        return i;
      }
    }
    throw new IllegalArgumentException(datatype.getQualifiedName() + " has no field " + field);
  }

  Object get(String field) {
    return values[index(field)];
  }

  void set(String field, Object value) {
    values[index(field)] = value;
  }

  /** The datatype of a field. */
  Datatype fieldType(String field) {
    return dtp.getType(datatype.getInstanceProperties()[index(field)].getInstanceType());
  }

  public TypedValue toTypedValue() {
    return new TypedValue(datatype.getId(), values);
  }

  @Override
  public String toString() {
    return datatype.getName() + Arrays.deepToString(values);
  }
}
