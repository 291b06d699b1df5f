/* Stand-in for the server platform (not part of ix): the value given to one rule input in a rule test (system CDT). */
package com.torneno.type.cdt;

import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.ExtendedDataTypeProvider;

import javax.xml.namespace.QName;

public class RuleInputTestConfig extends CdtValue {
  public static final QName QNAME = new QName("http://www.appian.com/ae/types/2009", "RuleInputTestConfig");

  RuleInputTestConfig(Datatype datatype, Object[] values, ExtendedDataTypeProvider dtp) {
    super(datatype, values, dtp);
  }

  public String getNameRef() {
    return (String) get("nameRef");
  }

  public TypedValue getValue() {
    return (TypedValue) get("value");
  }
}
