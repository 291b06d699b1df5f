/* Stand-in for the server platform (not part of ix): the assertions of a rule test: an expected output and assertion
 * expressions (system CDT). */
package com.torneno.type.cdt;

import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.refs.Expression;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

public class RuleTestAssertions extends CdtValue {
  public static final QName QNAME = new QName("http://www.appian.com/ae/types/2009", "RuleTestAssertions");

  public RuleTestAssertions(TypedValue tv, TypeService ts) {
    super(tv, ts);
  }

  public RuleTestExpectedOutput getExpectedOutput() {
    Object[] output = (Object[]) get("expectedOutput");
    return output == null ? null
      : new RuleTestExpectedOutput(new TypedValue(fieldType("expectedOutput").getId(), output), (TypeService) dtp);
  }

  public List<Expression> getResultAssertions() {
    List<Expression> result = new ArrayList<>();
    Object[] expressions = (Object[]) get("resultAssertions");
    if (expressions != null) {
      for (Object e : expressions) {
        result.add(new Expression((String) e));
      }
    }
    return result;
  }

  public void setResultAssertions(List<Expression> resultAssertions) {
    set("resultAssertions", resultAssertions.stream().map(Expression::getValue).toArray(String[]::new));
  }
}
