/* Stand-in for the server platform (not part of ix): the base of the rules (constants, expression rules, query rules,
 * decision tables). */
package com.torneno.suiteapi.rules;

import com.torneno.suiteapi.content.Content;

public abstract class Rule extends Content {
  protected Rule(int subtype) {
    super(TYPE_RULES, subtype);
  }
}
