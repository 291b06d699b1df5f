/* Stand-in for the server platform (not part of ix): turns a process model's expressions into their external form: rules
 * by uuid instead of name, datatypes as the given type transformer turns them. */
package com.torneno.core.design;

import com.torneno.core.expr.Tokens;
import com.torneno.process.validation.Location;

public class RuleNameToUuidTransformer implements Transformer {
  private final TypeTransformer typeTransformer;

  public RuleNameToUuidTransformer(TypeTransformer typeTransformer) {
    this.typeTransformer = typeTransformer;
  }

  @Override
  public String transform(String expression, Location location) {
    return typeTransformer.transform(Tokens.rulesToUuids(expression), null);
  }
}
