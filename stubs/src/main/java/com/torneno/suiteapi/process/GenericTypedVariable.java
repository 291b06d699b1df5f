/* Stand-in for the server platform (not part of ix): a process variable's typed value. */
package com.torneno.suiteapi.process;

import com.torneno.suiteapi.type.TypedValue;

public class GenericTypedVariable extends TypedValue {
  public GenericTypedVariable(TypedValue tv) {
    super(tv.getInstanceType(), tv.getValue());
  }
}
