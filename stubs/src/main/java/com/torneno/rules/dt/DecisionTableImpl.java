/* Stand-in for the server platform (not part of ix): a decision table rule; its condition classes are known to the ix
 * DecisionTableAlternativesAdapter's JAXB context. */
package com.torneno.rules.dt;

import com.torneno.suiteapi.rules.Rule;

import java.io.Serializable;

public class DecisionTableImpl extends Rule {
  public DecisionTableImpl() {
    super(SUBTYPE_RULE_DECISION_TABLE);
  }

  public static class ConditionAlternativeImpl implements Serializable {
  }

  public static class ConditionDefinitionImpl implements Serializable {
  }
}
