/*
 * Converts an expression's rule references between local numeric ids and UUIDs for export and
 * import. Each direction asks ProcessDesignService for the expression's dependencies and binds the
 * referenced rules through the CONTENT entry of the binding map. It can then fail on any reference
 * left unbound, and finally returns the stored or retrieved form of the expression text. The
 * shorter overloads call the longer ones with useCoreImpl set to true, which selects Expression's
 * static store and retrieve methods over the service's own conversion. Callers get a new string
 * and must write it back onto their object.
 */
package com.torneno.ix.data.binders;

import com.torneno.common.ServerSynchronizationUtils;
import com.torneno.core.Expression;
import com.torneno.ix.Type;
import com.torneno.ix.binding.ExportBindingMap;
import com.torneno.ix.binding.ImportBindingMap;
import com.torneno.ix.binding.UnresolvedException;
import com.torneno.ix.refs.BindingOptions;
import com.torneno.process.expression.ExpressionRuntimeException;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.expression.ExpressionDependency;
import com.torneno.suiteapi.process.ProcessDesignService;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;

import javax.script.ScriptException;

import org.apache.commons.lang.ArrayUtils;

public class ExpressionBinderHelper {

  public static String externalizeExpression(
      String expr,
      ExportBindingMap bindings,
      BindingOptions opts,
      ServiceContext sc,
      String... paramNames) throws UnresolvedException {
    return externalizeExpression(expr, bindings, opts, sc, true, paramNames);
  }

  @Deprecated
  public static String externalizeExpression(
      String expr,
      ExportBindingMap bindings,
      BindingOptions opts,
      ServiceContext sc,
      boolean useCoreImpl,
      String... paramNames) throws UnresolvedException {

    // Retrieve dependencies
    ProcessDesignService pds = ServiceLocator.getProcessDesignService(sc);
    ExpressionDependency expressionDependencies = pds.getExpressionDependencies(expr, paramNames);

    // get rules in this rule mapped to UUIDs
    Collection<Long> ruleIds = Arrays.asList(expressionDependencies.getRuleIds());
    // The binding call is chosen by opts.isNullable(), bindNotNull when nulls are not allowed and
    // bind otherwise; the result is keyed by local rule id.
    Map<Long, String> uuidsBound;
    if (opts.isNullable()) {
      uuidsBound = bindings.get(Type.CONTENT).bind(ruleIds);
    } else {
      uuidsBound = bindings.get(Type.CONTENT).bindNotNull(ruleIds);
    }

    // Ensure all local rules were accounted for
    if (opts.isRequiredByIxSpec()) {
      // When the IX spec requires the references, every rule id must appear as a key of the bound
      // map; for ids [12, 40] with only 12 bound, UnresolvedException is thrown for 40.
      for (Long id : ruleIds) {
        if (!uuidsBound.containsKey(id)) {
          throw new UnresolvedException(Type.CONTENT, id);
        }
      }
    }

    // Externalize
    if (useCoreImpl) {
      // The bound map is read only by the check above; the returned text comes from
      // storeExpression with the parameter names as a set, so duplicate names collapse, and a
      // ScriptException is rethrown unchecked as ExpressionRuntimeException with EXPRESSION_ERROR.
      try {
        return Expression.storeExpression(expr, new HashSet<String>(Arrays.asList(paramNames)));
      } catch (ScriptException e) {
        throw new ExpressionRuntimeException(ErrorCode.EXPRESSION_ERROR, e);
      }
    } else {
      return pds.externalizeExpression(expr, paramNames);
    }
  }

  public static String internalizeExpression(
      String expr,
      ImportBindingMap bindings,
      BindingOptions opts,
      ServiceContext sc,
      String... paramNames) throws UnresolvedException {
    return internalizeExpression(expr, bindings, opts, sc, true, paramNames);
  }

  @Deprecated
  public static String internalizeExpression(
      String expr,
      ImportBindingMap bindings,
      BindingOptions opts,
      ServiceContext sc,
      boolean useCoreImpl,
      String... paramNames) throws UnresolvedException {

    // Retrieve dependencies
    ProcessDesignService pds = ServiceLocator.getProcessDesignService(sc);
    ExpressionDependency expressionDependencies = pds.getExpressionDependencies(expr, paramNames);

    // get rule UUIDs in this rule mapped to local ids
    Collection<String> ruleUuidReferences = Arrays.asList(expressionDependencies
        .getRuleUuidReferences());
    // The result is keyed by referenced UUID, with the same nullable choice as on export.
    Map<String, Long> idsFound;
    if (opts.isNullable()) {
      idsFound = bindings.get(Type.CONTENT).bind(ruleUuidReferences);
    } else {
      idsFound = bindings.get(Type.CONTENT).bindNotNull(ruleUuidReferences);
    }

    // Ensure all referenced rules were accounted for
    if (opts.isRequiredByIxSpec()) {
      // Each referenced UUID must be a key of idsFound when required; the first missing one throws
      // UnresolvedException carrying that UUID.
      for (String uuid : ruleUuidReferences) {
        if (!idsFound.containsKey(uuid)) {
          throw new UnresolvedException(Type.CONTENT, uuid);
        }
      }
    }

    // Block until any changes to rules included in the expression are propagated
    if (!ArrayUtils.isEmpty(expressionDependencies.getRuleUuidReferences())) {
      ServerSynchronizationUtils.designWaitForRulePropagation();
    }

    // Internalize
    if (useCoreImpl) {
      // Retrieval takes only the text, with no parameter names, and wraps a ScriptException the
      // same way as on export.
      try {
        return Expression.retrieveExpression(expr);
      } catch (ScriptException e) {
        throw new ExpressionRuntimeException(ErrorCode.EXPRESSION_ERROR, e);
      }
    } else {
      return pds.internalizeExpression(expr);
    }
  }

}
