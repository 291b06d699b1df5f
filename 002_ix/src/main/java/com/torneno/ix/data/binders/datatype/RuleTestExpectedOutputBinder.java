/*
 * Handles values whose datatype is an expected rule-test output. Each value is wrapped in a
 * RuleTestExpectedOutput. Its value part goes to the shared TypedValueBinder, and its declared and
 * runtime types go to the DataTypeBinder. Binding and reference extraction follow the same path,
 * with separate breadcrumbs marking value and type. Binding returns the input value unchanged, so
 * its effect lies in the delegated binders and the binding map.
 */
package com.torneno.ix.data.binders.datatype;

import com.torneno.core.expr.portable.Type;
import com.torneno.ix.Operation;
import com.torneno.ix.binding.BreadcrumbText;
import com.torneno.ix.binding.ExtractReferencesContext;
import com.torneno.ix.binding.ReferenceContext;
import com.torneno.ix.binding.UnresolvedException;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.cdt.RuleTestExpectedOutput;

class RuleTestExpectedOutputBinder extends DataTypeValueBinder {

  private TypeService typeService;
  private TypedValueBinder tvBinder;
  private DataTypeBinder typeBinder;

  public RuleTestExpectedOutputBinder(TypeService typeService, TypedValueBinder tvBinder, DataTypeBinder typeBinder) {
    this.typeService = typeService;
    this.tvBinder = tvBinder;
    this.typeBinder = typeBinder;
  }

  @Override
  Object bindInternal(Object value, Datatype datatype, ReferenceContext ctx, SimpleCustomBinder.BindingMap bm, ServiceContext sc)
      throws UnresolvedException {

    // The raw value is paired with the datatype's typeof, so the type service can read it as an
    // expected output.
    RuleTestExpectedOutput expectedOutput = new RuleTestExpectedOutput(new TypedValue(datatype.getTypeof(), value), typeService);

    TypedValue expectedValue = expectedOutput.getValue();
    // A null expected value is skipped, but the declared and runtime types are still bound below.
    if (null != expectedValue) {
      tvBinder.bindByOperation(expectedValue, generateContextForValue(ctx), bm, sc);
    }

    // One type context serves both the declared and the runtime type, so references from either
    // carry the same breadcrumb path.
    ReferenceContext typeContext = generateContextForType(ctx);
    bindType(expectedOutput.getType(), typeContext, bm, sc);
    bindType(expectedOutput.getRuntimeType(), typeContext, bm, sc);

    return value;
  }

  private void bindType(Type type, ReferenceContext referenceContext, SimpleCustomBinder.BindingMap bm, ServiceContext sc) throws UnresolvedException {
    if (null != type) {
      // On export the type id is passed, and on any other operation the qualified name is passed
      // instead, so the type binder receives the form matching the operation.
      Object typeToBind = (Operation.EXPORT == bm.getOperation()) ? type.getTypeId() : type.getQName();
      typeBinder.bind(typeToBind, null, referenceContext, bm, sc);
    }
  }

  @Override
  void extractReferencesInternal(Object value, Datatype datatype, ReferenceContext md, ExtractReferencesContext ctx) {

    RuleTestExpectedOutput expectedOutput = new RuleTestExpectedOutput(new TypedValue(datatype.getTypeof(), value), typeService);

    TypedValue expectedValue = expectedOutput.getValue();
    if (null != expectedValue) {
      ReferenceContext valueContext = generateContextForValue(md);
      tvBinder.extractReferences(expectedValue, valueContext, ctx);
     }

    ReferenceContext typeContext = generateContextForType(md);
    extractReferencesFromType(expectedOutput.getType(), typeContext, ctx);
    extractReferencesFromType(expectedOutput.getRuntimeType(), typeContext, ctx);

  }
  /**
   * Unlike bindType, extraction always passes the type id, whatever the operation, and a null type
   * adds nothing.
   */
  private void extractReferencesFromType(Type type, ReferenceContext referenceContext, ExtractReferencesContext extractContext) {
    if (null != type) {
      typeBinder.extractReferences(type.getTypeId(), null, referenceContext, extractContext);
    }

  }

  /**
   * Derives a context from the caller's one with the assertion-type breadcrumb appended; the value
   * variant below differs only in its breadcrumb.
   */
  private ReferenceContext generateContextForType(ReferenceContext ctx) {
    return ReferenceContext.refCtxBuilder(ctx).addBreadcrumb(BreadcrumbText.testDataAssertionType).build();
  }

  private ReferenceContext generateContextForValue(ReferenceContext ctx) {
    return ReferenceContext.refCtxBuilder(ctx).addBreadcrumb(BreadcrumbText.testDataAssertionValue).build();
  }


}
