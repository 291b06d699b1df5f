package com.torneno.ix.data.binders;

import com.torneno.common.ServerSynchronizationUtils;
import com.torneno.core.Expression;
import com.torneno.core.design.TypeTransformer;
import com.torneno.core.expr.Discovery;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.bind.DiscoveryBindings;
import com.torneno.core.expr.bind.ObjsWithLines;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.ix.Type;
import com.torneno.ix.binding.BreadcrumbText;
import com.torneno.ix.binding.ExportBindingMap;
import com.torneno.ix.binding.ExtractReferencesContext;
import com.torneno.ix.binding.ImportBindingMap;
import com.torneno.ix.binding.ObjectReference;
import com.torneno.ix.binding.ReferenceContext;
import com.torneno.ix.binding.UnresolvedException;
import com.torneno.ix.binding.UnresolvedReferenceException;
import com.torneno.ix.binding.UnresolvedReferencesException;
import com.torneno.ix.data.binders.datatype.TypeRefBinder;
import com.torneno.ix.xml.XmlZipImportAnalysisDriver;
import com.torneno.process.expression.ExpressionRuntimeException;
import com.torneno.rules.util.SystemRulesHelper;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;
import com.google.common.base.CharMatcher;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.namespace.QName;

import org.apache.log4j.Logger;

public class ExpressionBinderHelper {

  private static final Logger LOG = Logger.getLogger(ExpressionBinderHelper.class);

  /**
   * Given a list of local-id-based expressions, traverse them and return a new list of
   * uuid-based expressions.
   * @param exprs           the local-id-based expressions to bind.
   * @param bindings        the export bindings
   * @throws UnresolvedException
   */
  public static List<String> externalizeExpressions(List<String> exprs,
                                                    ExportBindingMap bindings,
                                                    ReferenceContext md,
                                                    ServiceContext sc) throws UnresolvedException {
    List<String> newExpressions = new ArrayList<String>(exprs.size());
    for (String expression : exprs) {
      newExpressions.add(externalizeExpression(expression, bindings, md, sc));
    }
    return newExpressions;
  }

  private static DiscoveryBindings buildDiscoveryBindings(String expr, ServiceContext sc, String... paramNames) {
    Id[] definedIds = null;
    if (paramNames != null) {
      int paramNamesLength = paramNames.length;
      definedIds = new Id[paramNamesLength];
      for (int i = 0; i < paramNamesLength; i++) {
        definedIds[i] = new Id(Domain.RI, paramNames[i]);
      }
    }

    DiscoveryBindings discoveryBindings;
    try (ServerSynchronizationUtils ssu = ServerSynchronizationUtils.onlyOnce()) {
      discoveryBindings = Discovery.discover(false, sc, Domain.DEFAULT, definedIds, new String[]{expr});
    } catch (ExpressionRuntimeException ere) {
      throw ere;
    } catch (Exception e) {
      throw new ExpressionRuntimeException(e);
    }

    return discoveryBindings;
  }

  public static void extractReferencesFromExpressions(List<String> exprs,
      ExtractReferencesContext ctx,
      ReferenceContext md,
      ServiceContext sc) {
    for (String expression : exprs) {
      extractReferencesFromExpression(expression, ctx, md, sc);
    }
  }

  public static void extractReferencesFromExpression(String expr, ExtractReferencesContext ctx, ReferenceContext md, ServiceContext sc, String... paramNames) {
    if (CharMatcher.WHITESPACE.matchesAllOf(Strings.nullToEmpty(expr))) {
      return;
    }

    final DiscoveryBindings discoveryBindings = buildDiscoveryBindings(expr, sc, paramNames);

    Set<ObjsWithLines.RuleUuidWithLine> ruleUuids = discoveryBindings.getAllRuleUuidsWithLines(SystemRulesHelper.isSystemRulesEditingEnabled());
    for (final ObjsWithLines.RuleUuidWithLine ruleUuidWithLine : ruleUuids) {
      Optional<Integer> line = ruleUuidWithLine.line();
      ReferenceContext newMd = getRefCtxForLine(md, line);
      ctx.add(ObjectReference.builder(newMd, Type.CONTENT).buildWithToUuid(ruleUuidWithLine.get()));
    }

    Set<ObjsWithLines.TypeIdWithLine> typeIdsWithLines = discoveryBindings.getAllTypeIdsWithLines();
    TypeRefBinder typeRefBinder = new TypeRefBinder();
    for (final ObjsWithLines.TypeIdWithLine typeIdWithLine : typeIdsWithLines) {
      Optional<Integer> line = typeIdWithLine.line();
      ReferenceContext newMd = getRefCtxForLine(md, line);
      typeRefBinder.extractReference(typeIdWithLine.get(), newMd, ctx);
    }

    Set<ObjsWithLines.QNameWithLine> typeQNamesWithLines = discoveryBindings.getAllInvalidTypeQNamesWithLines();
    for (ObjsWithLines.QNameWithLine typeQNameWithLine : typeQNamesWithLines) {
      QName qName = typeQNameWithLine.get();
      String namespace = qName.getNamespaceURI();
      if (!Strings.isNullOrEmpty(namespace) && !"!WILDCARD!".equals(namespace) && !Strings.isNullOrEmpty(qName.getLocalPart())) {
        Optional<Integer> line = typeQNameWithLine.line();
        ReferenceContext newMd = getRefCtxForLine(md, line);
        ctx.add(ObjectReference.builder(newMd, Type.DATATYPE).buildWithToUuid(qName));
      }
    }
  }

  private static ReferenceContext getRefCtxForLine(ReferenceContext md, Optional<Integer> line) {
    ReferenceContext newMd;
    if (!line.isPresent()) {
      newMd = ReferenceContext.refCtxBuilder(md)
      .addBreadcrumb(BreadcrumbText.expressionLineNumber)
      .build();
    } else {
      newMd = ReferenceContext.refCtxBuilder(md)
      .addBreadcrumb(BreadcrumbText.expressionLineNumber, line.get() + "")
      .build();
    }
    return newMd;
  }

  /**
   * Given a local-id-based expression, traverse it and return a new uuid-based expression.
   * @param expr            the local-id-based expression to bind.
   * @param bindings        the export binding map
   * @param paramNames      names of the parameters if there are any (array may be empty)
   * @throws UnresolvedException
   */
  public static String externalizeExpression(String expr, ExportBindingMap bindings, ReferenceContext md, ServiceContext sc, String... paramNames) throws UnresolvedException {
    return externalizeExpression(expr, bindings, md, sc, false, paramNames);
  }

  /**
   * Given a local-id-based expression, traverse it and return a new uuid-based expression.
   * @param expr            the local-id-based expression to bind.
   * @param bindings        the export binding map
   * @param paramNames      names of the parameters if there are any (array may be empty)
   * @throws UnresolvedException
   */
  public static String externalizeExpression(String expr, ExportBindingMap bindings, ReferenceContext md, ServiceContext sc, boolean externalizeSystemRules, String... paramNames) throws UnresolvedException {
    if (CharMatcher.WHITESPACE.matchesAllOf(Strings.nullToEmpty(expr))) {
      LOG.debug("Expression was empty, so it was not externalized.");
      return expr;
    }

    final DiscoveryBindings discoveryBindings = buildDiscoveryBindings(expr, sc, paramNames);

    // Bind content references
    Set<ObjsWithLines.RuleIdWithLine> ruleIdsWithLines = discoveryBindings.getAllRuleIdsWithLines(externalizeSystemRules);
    Set<Long> ruleIds = ruleIdsWithLines.stream().map(ObjsWithLines.RuleIdWithLine::get).collect(Collectors.toSet());
    if (!ruleIds.isEmpty()) {
      bindings.get(Type.CONTENT).bindReferences(ruleIds, md);
    }

    // Bind datatype references
    Set<ObjsWithLines.TypeIdWithLine> typeIdsWithLines = bindings.bindDeactivatedDatatypes() ? discoveryBindings.getAllTypeIdsWithLines() : discoveryBindings.getTypeIdsForActiveTypesWithLines();
    Set<Long> typeIds = typeIdsWithLines.stream().map(ObjsWithLines.TypeIdWithLine::get).collect(Collectors.toSet());
    if (!typeIds.isEmpty()) {
      bindings.get(Type.DATATYPE).bindReferences(typeIds, md);
    }

    // Ensure QNames are resolved
    Set<ObjsWithLines.QNameWithLine> invalidTypeQNamesWithLines = discoveryBindings.getAllInvalidTypeQNamesWithLines();
    if (!invalidTypeQNamesWithLines.isEmpty()) {
      Set<QName> invalidTypeQNames = invalidTypeQNamesWithLines.stream().map(ObjsWithLines.QNameWithLine::get).map(ExpressionBinderHelper::removeWildcardNamespace).collect(Collectors.toSet());
      throw UnresolvedReferencesException.build(Type.DATATYPE, invalidTypeQNames, md, ImmutableMap.of(), invalidTypeQNames);
    }

    String externalizedExpression = getExternalizedExpression(expr, paramNames);

    if (LOG.isDebugEnabled()) {
      LOG.debug(getExternalizeExpressionLogMessage(expr, externalizedExpression, paramNames, md));
    }

    return externalizedExpression;
  }

  private static QName removeWildcardNamespace(QName qName) {
    if ("!WILDCARD!".equals(qName.getNamespaceURI())) {
      return new QName("", qName.getLocalPart());
    }
    return qName;
  }

  private static String getExternalizedExpression(String expr, String... paramNames) {
    try {
      Set<String> paramNamesSet = new LinkedHashSet<>();
      if (paramNames != null) {
        Collections.addAll(paramNamesSet, paramNames);
      }
      return Expression.storeExpression(expr, paramNamesSet, TypeTransformer.TYPE_ID_TO_TYPE_NAMESPACE_CURRENT);
    } catch (ScriptException e) {
      throw new ExpressionRuntimeException(e, ErrorCode.EXPRESSION_ERROR);
    }
  }

  public static List<String> internalizeExpressions(List<String> exprs,
                                                    ImportBindingMap bindings,
                                                    ReferenceContext md,
                                                    ServiceContext sc,
                                                    String... paramNames) throws UnresolvedException {
    List<String> newExpressions = new ArrayList<String>(exprs.size());
    for (String expression : exprs) {
      newExpressions.add(internalizeExpression(expression, bindings, md, sc, paramNames));
    }
    return newExpressions;
  }


  /**
   * Given a uuid-based expression, traverse it and return a new local-id-based expression.
   *
   * @param expr            the uuid-based expression to bind.
   * @param bindings        a map of externalized ids to local ids
   * @param sc              the service context
   * @param paramNames      names of the parameters if there are any (array may be empty)
   * @throws UnresolvedException
   */
  public static String internalizeExpression(String expr,
                                             ImportBindingMap bindings,
                                             ReferenceContext md,
                                             ServiceContext sc,
                                             String... paramNames) throws UnresolvedException {

    if (CharMatcher.WHITESPACE.matchesAllOf(Strings.nullToEmpty(expr))) {
      LOG.debug("Expression was empty, so it was not internalized.");
      return expr;
    }
    final DiscoveryBindings discoveryBindings = buildDiscoveryBindings(expr, sc, paramNames);

    // Bind rule references from UUID to ID
    Set<ObjsWithLines.RuleUuidWithLine> ruleUuidsWithLines = discoveryBindings.getAllRuleUuidsWithLines(false);
    Set<String> ruleUuids = ruleUuidsWithLines.stream().map(ObjsWithLines.RuleUuidWithLine::get).collect(Collectors.toSet());
    if (!ruleUuids.isEmpty()) {
      bindings.get(Type.CONTENT).bindReferences(ruleUuids, md);
    }

    // Bind datatype references from QName to ID
    final Set<ObjsWithLines.QNameWithLine> qNamesWithLines = discoveryBindings.getAllTypeQNamesWithLines();
    Set<QName> qNames = qNamesWithLines.stream().map(ObjsWithLines.QNameWithLine::get).collect(Collectors.toSet());
    if (!qNames.isEmpty()) {
      bindings.get(Type.DATATYPE).bindReferences(qNames, md);
    }

    // Wait for rule propagation, except during import analysis
    if (!ruleUuids.isEmpty() && !(bindings instanceof XmlZipImportAnalysisDriver)) {
      ServerSynchronizationUtils.designWaitForRulePropagation();
    }

    try {
      String internalizedExpression = getInternalizedExpression(expr, qNames);

      if (LOG.isDebugEnabled()) {
        LOG.debug(getInternalizeExpressionLogMessage(expr, internalizedExpression, paramNames, md));
      }

      return internalizedExpression;

    } catch (InvalidTypeException e) {
      e.printStackTrace();
      throw new UnresolvedReferenceException(Type.DATATYPE, null, md);
    }

  }

  private static String getInternalizedExpression(String expr, Set<QName> validDts) {
    try {
      return Expression.retrieveExpression(expr, TypeTransformer.TYPE_NAMESPACE_TO_TYPE_ID, validDts);
    } catch (ScriptException e) {
      throw new ExpressionRuntimeException(e, ErrorCode.EXPRESSION_ERROR);
    }
  }

  /**
   * @param expr
   *          - the expression to be externalized
   * @param externalizedExpression
   *          - the externalized expression
   * @param paramNames
   *          - names of the parameters if there are any (array may be empty)
   * @param md
   *          - metadata for the expression
   *
   * @return - debug message for expression externalization
   */

  public static String getExternalizeExpressionLogMessage(String expr, String externalizedExpression,
      String[] paramNames, ReferenceContext md) {

    return "The following expression was externalized: " + expr
        + ". Externalized form: " + externalizedExpression + ". Parameter names: "
        + Arrays.toString(paramNames) + ". Context: " + md + ".";
  }

  /**
   * @param expr
   *          - the expression to be internalized
   * @param internalizedExpression
   *          - the internalized expression
   * @param paramNames
   *          - names of the parameters if there are any (array may be empty)
   * @param md
   *          - metadata for the expression
   *
   * @return - debug message for expression internalization
   */
  public static String getInternalizeExpressionLogMessage(String expr, String internalizedExpression,
      String[] paramNames, ReferenceContext md) {

    return "The following expression was internalized: " + expr
        + ". Internalized form: " + internalizedExpression + ". Parameter names: "
        + Arrays.toString(paramNames) + ". Context: " + md + ".";
  }

}
