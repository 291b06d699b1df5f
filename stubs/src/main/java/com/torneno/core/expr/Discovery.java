/* Stand-in for the server platform (not part of ix): discovers what expressions refer to. The expression engine is not
 * rebuilt: the expressions are scanned for rule and datatype tokens (see Tokens); rule inputs need no binding to be scanned. */
package com.torneno.core.expr;

import com.torneno.core.expr.bind.DiscoveryBindings;
import com.torneno.services.ServiceContext;

import java.util.ArrayList;
import java.util.List;

public final class Discovery {
  private Discovery() {
  }

  public static DiscoveryBindings discover(boolean strict, ServiceContext sc, Domain domain, Id[] definedIds, String[] exprs) {
    List<Tokens.Token> tokens = new ArrayList<>();
    for (String expr : exprs) {
      tokens.addAll(Tokens.scan(expr));
    }
    return new DiscoveryBindings(tokens);
  }
}
