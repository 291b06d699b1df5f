/*
 * Rewrites a free-form rule's definition in place for export and import by passing it, with the
 * names of the rule's parameters, to ExpressionBinderHelper. Both directions do nothing when the
 * definition is null and otherwise replace the definition with the converted text.
 */
package com.torneno.ix.data.binders;

import com.torneno.ix.binding.ExportBindingMap;
import com.torneno.ix.binding.ImportBindingMap;
import com.torneno.ix.binding.UnresolvedException;
import com.torneno.ix.diagnostics.Diagnostic;
import com.torneno.ix.refs.BindingOptions;
import com.torneno.ix.refs.CustomBinder;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.rules.FreeformRule;
import com.torneno.suiteapi.type.NamedTypedValue;

import java.util.List;

import org.apache.axis.utils.StringUtils;
import org.apache.commons.lang.ArrayUtils;

public class FreeformRuleBinder implements CustomBinder<FreeformRule> {

  @Override
  public void bindLocalIdsToUuids(
      FreeformRule rule,
      ExportBindingMap bindings,
      BindingOptions opts,
      ServiceContext sc,
      List<Diagnostic> diagnostics) throws UnresolvedException {
    // A null definition returns early, so no dependency lookup, binding or required-reference
    // check happens for such a rule.
    String ruleDefinition = rule.getDefinition();
    if (ruleDefinition == null) {
      return;
    }

    String[] parameterNames = getRuleParameterNames(rule);

    // Bind
    String externalizedRuleDefinition = ExpressionBinderHelper.externalizeExpression(
        ruleDefinition,
        bindings,
        opts,
        sc,
        parameterNames);

    // Set bound expression on rule
    rule.setDefinition(externalizedRuleDefinition);
  }

  @Override
  public void bindUuidsToLocalIds(
      FreeformRule rule,
      ImportBindingMap bindings,
      BindingOptions opts,
      ServiceContext sc,
      List<Diagnostic> diagnostics) throws UnresolvedException {
    String ruleDefinition = rule.getDefinition();
    if (ruleDefinition == null) {
      return;
    }

    String[] parameterNames = getRuleParameterNames(rule);

    // Internalize
    String internalizedRuleDefinition = ExpressionBinderHelper.internalizeExpression(
        ruleDefinition,
        bindings,
        opts,
        sc,
        parameterNames);

    // Set on rule
    rule.setDefinition(internalizedRuleDefinition);
  }

  /**
   * Collects parameter names in the order of getParams(), so params named a and b give {"a", "b"}.
   * A null or empty params array yields an empty array, never null, so the helper always receives
   * an array from here.
   */
  private static String[] getRuleParameterNames(FreeformRule rule) {
    NamedTypedValue[] params = rule.getParams();

    if (ArrayUtils.isEmpty(params)) {
      return StringUtils.EMPTY_STRING_ARRAY;
    }

    String[] parameterNames = new String[params.length];
    for (int i = 0; i < params.length; i++) {
      parameterNames[i] = params[i].getName();
    }
    return parameterNames;
  }
}
