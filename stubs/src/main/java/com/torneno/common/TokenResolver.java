/* Stand-in for the server platform (not part of ix): replaces the tokens ${name} of a template by their values. */
package com.torneno.common;

import java.util.Map;

public class TokenResolver {
  private final Map<?, ?> tokens;

  public TokenResolver(Map<?, ?> tokens) {
    this.tokens = tokens;
  }

  public String resolve(String template) {
    String s = template;
    for (Map.Entry<?, ?> e : tokens.entrySet()) {
      s = s.replace("${" + e.getKey() + "}", String.valueOf(e.getValue()));
    }
    return s;
  }
}
