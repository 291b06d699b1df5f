/* Stand-in for the server platform (not part of ix): checks rule names against the functions of the expression engine.
 * The engine is not rebuilt; the stand-in knows the names of its basic functions. */
package com.torneno.rules.util;

import com.google.common.collect.ImmutableSet;

import java.util.Locale;
import java.util.Set;

public final class RuleValidation {
  private static final Set<String> FUNCTION_NAMES = ImmutableSet.of("if", "and", "or", "not", "isnull", "sum",
      "count", "concat", "append", "index", "load", "with", "choose", "today", "now", "tostring", "tointeger");

  private RuleValidation() {
  }

  /** Whether a function of the expression engine has the name. */
  public static boolean isExistingFunctionName(String name) {
    return name != null && FUNCTION_NAMES.contains(name.toLowerCase(Locale.ROOT));
  }
}
