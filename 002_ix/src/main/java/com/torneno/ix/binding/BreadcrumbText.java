package com.torneno.ix.binding;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * The label of one step of the path (breadcrumbs) that leads from an object to one of its
 * references. {@link #SKIP} adds no step. The localized text of each constant is in the
 * bundle of this class, under the constant's name.
 */
public enum BreadcrumbText {
  SKIP,
  appAssociatedObjects,
  dtReferencedDatatype,
  dtRulesInMetadataExpr,
  expressionLineNumber,
  groupAdmins,
  groupMembers,
  groupMembershipRule,
  groupMembershipRuleGroupType,
  page,
  pmFolder,
  pmFormCssDoc,
  pmFormJsDoc,
  pmModelDashboardPage,
  pmProcessDashboardPage,
  pmRulesInExprs,
  pmTypesInExprs,
  recordTypeDefaultFilterValueExpr,
  reportData,
  roleMap,
  rulesFreeformRuleDefinition,
  rulesSailRule,
  testData,
  testDataAssertion,
  testDataAssertionType,
  testDataAssertionValue,
  testDataParameter,
  typedValueDatatype,
  uiContainer;

  /**
   * The localized text of this step, with the params filling its {0}, {1}... placeholders. A step given params
   * uses the key {@code <name>.params} when the bundle has it (e.g. a line number), else {@code <name>}.
   */
  public String getText(Locale locale, String... params) {
    ResourceBundle bundle = ResourceBundle.getBundle(BreadcrumbText.class.getName(), locale);
    String key = params.length > 0 && bundle.containsKey(name() + ".params") ? name() + ".params" : name();
    return new MessageFormat(bundle.getString(key), locale).format(params);
  }
}
