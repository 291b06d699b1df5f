/*
 * Handles values whose datatype is a rule test configuration. The value is wrapped in a
 * RuleTestConfig, and each input parameter value and the assertions are passed to the
 * TypedValueBinder. Binding and reference extraction walk the same parts in the same order under
 * the same breadcrumbs. The test name comes first, then for each parameter a parameter marker and
 * its name reference. Binding returns the input value unchanged.
 */
package com.torneno.ix.data.binders.datatype;

import com.torneno.ix.binding.BreadcrumbText;
import com.torneno.ix.binding.ExtractReferencesContext;
import com.torneno.ix.binding.ReferenceContext;
import com.torneno.ix.binding.UnresolvedException;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.cdt.RuleInputTestConfig;
import com.torneno.type.cdt.RuleTestAssertions;
import com.torneno.type.cdt.RuleTestConfig;
import com.google.common.base.Strings;

class TestDataBinder extends DataTypeValueBinder {

  private TypeService typeService;
  private TypedValueBinder tvBinder;

  public TestDataBinder(TypeService typeService, TypedValueBinder tvBinder) {
    this.typeService = typeService;
    this.tvBinder = tvBinder;
  }

  @Override
  Object bindInternal(Object value, Datatype datatype, ReferenceContext ctx, SimpleCustomBinder.BindingMap bm, ServiceContext sc)
      throws UnresolvedException {

    RuleTestConfig rtc = new RuleTestConfig(new TypedValue(datatype.getTypeof(), value), typeService);

    ReferenceContext ctxWithName = generateContextForTestData(ctx, rtc);
    // Each parameter gets its own context. For example, a test named t1 with parameter reference p
    // yields the breadcrumbs t1, the parameter marker, then p.
    for (RuleInputTestConfig testData : rtc.getRuleInputTestConfigs()) {
        tvBinder.bindByOperation(testData.getValue(), generateContextForTestDataParameter(ctxWithName, testData), bm, sc);
    }

    // Assertions are optional. When present they are turned into a typed value and bound under the
    // test-name context, with no parameter breadcrumb.
    RuleTestAssertions assertions = rtc.getAssertions();
    if (null != assertions) {
       tvBinder.bindByOperation(assertions.toTypedValue(), ctxWithName, bm, sc);
    }
    return value;
  }

  @Override
  void extractReferencesInternal(Object value, Datatype datatype, ReferenceContext md, ExtractReferencesContext ctx) {
    RuleTestConfig rtc = new RuleTestConfig(new TypedValue(datatype.getTypeof(), value), typeService);

    ReferenceContext mdWithName = generateContextForTestData(md, rtc);
    for (RuleInputTestConfig testData : rtc.getRuleInputTestConfigs()) {
      ReferenceContext testDataContext = generateContextForTestDataParameter(mdWithName, testData);
      tvBinder.extractReferences(testData.getValue(), testDataContext, ctx);
    }

    RuleTestAssertions assertions = rtc.getAssertions();
    if (null != assertions) {
      tvBinder.extractReferences(assertions.toTypedValue(), mdWithName, ctx);
    }
  }

  private ReferenceContext generateContextForTestData(ReferenceContext ctx, RuleTestConfig testData) {
    String testName = testData.getName();
    // A null name becomes an empty string, so a nameless test still adds an empty breadcrumb and
    // the depth of the path stays the same.
    if (Strings.isNullOrEmpty(testName)) {
      testName = "";
    }
    return ReferenceContext.refCtxBuilder(ctx).addBreadcrumb(testName).build();
  }

  private ReferenceContext generateContextForTestDataParameter(ReferenceContext ctx, RuleInputTestConfig testDataParameter) {
    // Appends two breadcrumbs in order: the fixed parameter marker, then the parameter's name
    // reference.
    return ReferenceContext.refCtxBuilder(ctx)
        .addBreadcrumb(BreadcrumbText.testDataParameter)
        .addBreadcrumb(testDataParameter.getNameRef())
        .build();
  }

}
