/* Stand-in for the server platform (not part of ix): stores expressions in their external form and retrieves them in their
 * internal form. The expression engine is not rebuilt: references are found by token scanning (see core.expr.Tokens);
 * storing turns rule!name / cons!name into #"uuid", retrieving turns #"uuid" back into names, and the type transformer
 * turns the datatype references. Only an unterminated string literal is a script error. */
package com.torneno.core;

import com.torneno.core.design.TypeTransformer;
import com.torneno.core.expr.Tokens;
import com.torneno.core.expr.exceptions.ScriptException;

import java.util.Set;

import javax.xml.namespace.QName;

public final class Expression {
  private Expression() {
  }

  public static String storeExpression(String expr, Set<String> paramNames, TypeTransformer typeTransformer)
      throws ScriptException {
    return typeTransformer.transform(Tokens.rulesToUuids(checked(expr)), null);
  }

  public static String retrieveExpression(String expr, TypeTransformer typeTransformer) throws ScriptException {
    return typeTransformer.transform(Tokens.rulesToNames(checked(expr)), null);
  }

  /** As retrieveExpression(expr, typeTransformer), turning only the datatypes named in validDts. */
  public static String retrieveExpression(String expr, TypeTransformer typeTransformer, Set<QName> validDts)
      throws ScriptException {
    return typeTransformer.transform(Tokens.rulesToNames(checked(expr)), validDts);
  }

  private static String checked(String expr) throws ScriptException {
    if (expr != null && expr.chars().filter(c -> c == '"').count() % 2 != 0) {
      throw new ScriptException("Unterminated string literal in expression: " + expr);
    }
    return expr;
  }
}
