/* Stand-in for the server platform (not part of ix): one test case of a rule: its name, input values and assertions
 * (system CDT). */
package com.torneno.type.cdt;

import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

public class RuleTestConfig extends CdtValue {
  public static final QName QNAME = new QName("http://www.appian.com/ae/types/2009", "RuleTestConfig");

  public RuleTestConfig(TypedValue tv, TypeService ts) {
    super(tv, ts);
  }

  public String getName() {
    return (String) get("name");
  }

  public List<RuleInputTestConfig> getRuleInputTestConfigs() {
    List<RuleInputTestConfig> result = new ArrayList<>();
    Object[] items = (Object[]) get("ruleInputTestConfigs");
    if (items != null) {
      Datatype itemType = dtp.getType(fieldType("ruleInputTestConfigs").getTypeof());
      for (Object item : items) {
        result.add(new RuleInputTestConfig(itemType, (Object[]) item, dtp));
      }
    }
    return result;
  }

  public RuleTestAssertions getAssertions() {
    Object[] assertions = (Object[]) get("assertions");
    return assertions == null ? null : new RuleTestAssertions(new TypedValue(fieldType("assertions").getId(), assertions),
      (TypeService) dtp);
  }
}
