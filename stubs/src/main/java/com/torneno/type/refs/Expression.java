/* Stand-in for the server platform (not part of ix): an expression value (of the Expression datatype). */
package com.torneno.type.refs;

import com.torneno.suiteapi.type.Datatype;
import com.torneno.type.AppianTypeLong;
import com.torneno.type.util.DatatypeUtils;

import java.io.Serializable;

public class Expression implements Serializable {
  private final String value;

  public Expression(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }

  public Datatype datatype() {
    return DatatypeUtils.getAdministratorTypeService().getType(AppianTypeLong.EXPRESSION);
  }

  @Override
  public String toString() {
    return value;
  }
}
