/* Stand-in for the server platform (not part of ix): turns a rule content object into the expression engine's rule. */
package com.torneno.rules.util;

import com.torneno.rules.query.QueryRule;
import com.torneno.suiteapi.rules.Constant;
import com.torneno.suiteapi.rules.Rule;

public class RuleToCoreConverter {
  private final Rule rule;

  RuleToCoreConverter(Rule rule) {
    this.rule = rule;
  }

  /** The engine rule, identified by the id of the content object's first version. Decision tables are evaluated as
   * expression rules. */
  public com.torneno.core.expr.rule.Rule convert() {
    com.torneno.core.expr.rule.Rule.Type type = rule instanceof Constant ? com.torneno.core.expr.rule.Rule.Type.CONSTANT
        : rule instanceof QueryRule ? com.torneno.core.expr.rule.Rule.Type.QUERY_RULE
        : com.torneno.core.expr.rule.Rule.Type.FREEFORM;
    Long contentId = rule.getOriginalContentId() == null ? rule.getId() : rule.getOriginalContentId();
    return new com.torneno.core.expr.rule.Rule(type, contentId, rule.getUuid(), rule.getName());
  }
}
