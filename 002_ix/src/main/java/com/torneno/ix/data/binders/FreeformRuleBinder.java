/*
 * Converts the definition of a single freeform rule between local ids and uuids, and extracts the
 * references it contains, using ExpressionBinderHelper. The two directions read and write
 * different places. Export reads getDefinition() and stores its result in the rule's raw
 * "definition" attribute. Import reads that raw attribute and stores its result through
 * setDefinition(). Every operation first picks a breadcrumb from the rule's preferred editor and
 * passes the rule's parameter names to the helper. The helper receives these names alongside the
 * bindings as the rule's parameters.
 */
package com.torneno.ix.data.binders;

import com.torneno.core.Expression;
import com.torneno.core.design.TypeTransformer;
import com.torneno.ix.binding.BreadcrumbText;
import com.torneno.ix.binding.ExportBindingMap;
import com.torneno.ix.binding.ExtractReferencesContext;
import com.torneno.ix.binding.ImportBindingMap;
import com.torneno.ix.binding.ReferenceContext;
import com.torneno.ix.binding.UnresolvedException;
import com.torneno.ix.diagnostics.Diagnostic;
import com.torneno.ix.refs.CustomBinder;
import com.torneno.rules.util.SystemRulesHelper;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.rules.FreeformRule;
import com.torneno.suiteapi.type.NamedTypedValue;

import java.util.List;

import org.apache.axis.utils.StringUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Logger;

/**
 * Binds local ids to uuids and uuids to local ids for a single rule.
 *
 */
public class FreeformRuleBinder implements CustomBinder<FreeformRule> {
  
  /**
   * Used only to log, at debug level, a failure while transforming a system rule definition.
   */
  private static final Logger LOG = Logger.getLogger(FreeformRuleBinder.class);

  @Override
  public void bindLocalIdsToUuids(FreeformRule rule,
                                  ReferenceContext md,
                                  ExportBindingMap bindings,
                                  ServiceContext sc,
                                  List<Diagnostic> diagnostics) throws UnresolvedException {
    // A rule with no definition is left untouched, and nothing is written to its attributes.
    String ruleDefinition = rule.getDefinition();
    if (ruleDefinition == null) {
      return;
    }

    md = getRefMd(rule, md);
    String[] parameterNames = getRuleParameterNames(rule);

    // The helper is told about this flag. In that case the value stored below comes from the
    // transform in the following block, as long as that transform succeeds.
    boolean ruleIsSystemAndSystemRulesEditingEnabled = SystemRulesHelper.isSystemRule(rule) && SystemRulesHelper.isSystemRulesEditingEnabled();
    String externalizedRuleDefinition = ExpressionBinderHelper.
      externalizeExpression(ruleDefinition, bindings, md, sc, ruleIsSystemAndSystemRulesEditingEnabled, parameterNames);

    // For system rules, we do not store the externalized rule definitions.
    if (ruleIsSystemAndSystemRulesEditingEnabled) {
      // If retrieveExpression throws, the error is only logged when debug is enabled. The helper's
      // externalized definition is then kept and stored instead.
      try {
        // The transform is applied to the original local definition, not to the helper's output.
        externalizedRuleDefinition = Expression.retrieveExpression(ruleDefinition, TypeTransformer.TYPE_ID_TO_TYPE_NAMESPACE_CURRENT);
      } catch (Exception e) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("Error transforming system rule: rule=" + rule + ", definition=" + ruleDefinition , e);
        }
      }
    }

    // Writes to the raw attribute map under "definition", which is the key the import and
    // extraction paths read back.
    setRawDefinition(rule, externalizedRuleDefinition);
  }

  @Override
  public void bindUuidsToLocalIds(FreeformRule rule,
                                  ReferenceContext md,
                                  ImportBindingMap bindings,
                                  ServiceContext sc,
                                  List<Diagnostic> diagnostics) throws UnresolvedException {
    // Import reads the raw attribute, so it picks up what export stored there, whether that is the
    // helper output or the system-rule transform.
    String ruleDefinition = getRawDefinition(rule);
    if (ruleDefinition == null) {
      return;
    }

    md = getRefMd(rule, md);
    String[] parameterNames = getRuleParameterNames(rule);

    // Unlike export, no system-rule flag is passed here, so system and ordinary rules are
    // internalized the same way.
    String internalizedRuleDefinition = ExpressionBinderHelper.internalizeExpression(ruleDefinition,
      bindings, md, sc, parameterNames);
    rule.setDefinition(internalizedRuleDefinition);
  }

  @Override
  public void extractReferences(FreeformRule rule, ReferenceContext md, ExtractReferencesContext ctx) {
    // The raw attribute is passed to the helper as it is, with no null check before extraction.
    String ruleDefinition = getRawDefinition(rule);
    
    md = getRefMd(rule, md);
    String[] parameterNames = getRuleParameterNames(rule);

    ExpressionBinderHelper.extractReferencesFromExpression(ruleDefinition, ctx, md, ctx.getSc(), parameterNames);
  }
  
  private String getRawDefinition(FreeformRule rule) {
    return (String) rule.getAttributes().get("definition");
  }
  
  private void setRawDefinition(FreeformRule rule, String definition) {
    rule.getAttributes().put("definition", definition);
  }
  
  /**
   * Parameter names are copied in declaration order. For example, params named "a" and "b" give
   * {"a", "b"}, and a null or empty params array gives an empty array.
   */
  private static String[] getRuleParameterNames(FreeformRule rule) {
    NamedTypedValue[] params = rule.getParams();
    String[] parameterNames;
    if (ArrayUtils.isEmpty(params)) {
      parameterNames = StringUtils.EMPTY_STRING_ARRAY;
    } else {
      parameterNames = new String[params.length];
      for (int i = 0; i < params.length; i++) {
        parameterNames[i] = params[i].getName(); 
      }
    }
    return parameterNames;
  }
  
  /**
   * The editor must not be null, because switching on a null String throws NullPointerException.
   * "legacy" and "interface" each get their own breadcrumb, and any other value returns ctx
   * unchanged.
   */
  private ReferenceContext getRefMd(FreeformRule rule, ReferenceContext ctx) {
    String editor = rule.getPreferredEditor();
    switch (editor) {
      case "legacy":
        return ReferenceContext.refCtxBuilder(ctx)
        .addBreadcrumb(BreadcrumbText.rulesFreeformRuleDefinition)
        .build();
        
      case "interface":
        return ReferenceContext.refCtxBuilder(ctx)
        .addBreadcrumb(BreadcrumbText.rulesSailRule)
        .build();
        
      default:
        return ctx;
    }
  }

}
