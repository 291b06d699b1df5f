package com.torneno.ix.binding;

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
  uiContainer
}
