/* Stand-in for the server platform (not part of ix): the expected output of a rule test: a value and its declared and
 * runtime datatypes (system CDT; the datatypes are ids, or qualified names in a package being imported). */
package com.torneno.type.cdt;

import com.torneno.core.expr.portable.Type;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;

import javax.xml.namespace.QName;

public class RuleTestExpectedOutput extends CdtValue {
  public static final QName QNAME = new QName("http://www.appian.com/ae/types/2009", "RuleTestExpectedOutput");

  public RuleTestExpectedOutput(TypedValue tv, TypeService ts) {
    super(tv, ts);
  }

  public TypedValue getValue() {
    return (TypedValue) get("value");
  }

  public Type getType() {
    return toType(get("type"));
  }

  public Type getRuntimeType() {
    return toType(get("runtimeType"));
  }

  private Type toType(Object datatype) {
    if (datatype == null) {
      return null;
    }
    return Type.getType(datatype instanceof QName ? (QName) datatype : dtp.getType((Long) datatype).getQualifiedName());
  }
}
