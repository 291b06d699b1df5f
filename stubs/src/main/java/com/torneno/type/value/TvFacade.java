/* Stand-in for the server platform (not part of ix): the view of a typed value; the fields of a record value are found
 * by the names of its datatype's instance properties. */
package com.torneno.type.value;

import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.NamedTypedValue;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;

public final class TvFacade implements Facade<TypedValue> {
  private final TypedValue tv;
  private final TypeService ts;

  private TvFacade(TypedValue tv, TypeService ts) {
    this.tv = tv;
    this.ts = ts;
  }

  public static Facade<TypedValue> create(TypedValue tv, TypeService ts) {
    return new TvFacade(tv, ts);
  }

  @Override
  public Facade<TypedValue> valAt(String field) {
    if (tv != null && tv.getValue() instanceof Object[]) {
      Datatype dt = ts.getType(tv.getInstanceType());
      NamedTypedValue[] props = dt.getInstanceProperties();
      Object[] values = (Object[]) tv.getValue();
      for (int i = 0; i < props.length && i < values.length; i++) {
        if (props[i].getName().equals(field)) {
          return new TvFacade(new TypedValue(props[i].getInstanceType(), values[i]), ts);
        }
      }
    }
    return new TvFacade(null, ts);
  }

  @Override
  @SuppressWarnings("unchecked")
  public <V> V value() {
    return tv == null ? null : (V) tv.getValue();
  }
}
