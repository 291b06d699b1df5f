/*
 * Binds rule test assertions by wrapping the raw value as RuleTestAssertions and handling its two
 * parts. The expected output is bound as a typed value, and each result assertion expression is
 * bound through the expression binder. Both parts use a derived context built by
 * generateContextForAssertion. Binding replaces the wrapper's result assertion list with new
 * expressions built from the bound strings and returns the original value object. Extraction walks
 * the same two parts without changing anything.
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
import com.torneno.type.cdt.RuleTestAssertions;
import com.torneno.type.cdt.RuleTestExpectedOutput;
import com.torneno.type.refs.Expression;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Will bind test assertions.  The assertions and the assertion data type binder will need to know how to bind
 * expectedOutput, resultAssertions, and the data given in the assertion data type.
 */
class RuleTestAssertionsBinder extends DataTypeValueBinder
{

  /**
   * These collaborators come from the constructor: typeService interprets the raw value, and the
   * two binders handle its parts.
   */
  private TypeService typeService;
  private TypedValueBinder tvBinder;
  private ExpressionDatatypeBinder expressionBinder;
  
  public RuleTestAssertionsBinder(TypeService typeService, TypedValueBinder tvBinder, ExpressionDatatypeBinder expressionBinder)
  {
    this.typeService = typeService;
    this.tvBinder = tvBinder;
    this.expressionBinder = expressionBinder;
  }

  @Override
  Object bindInternal(Object value, Datatype datatype, ReferenceContext ctx, SimpleCustomBinder.BindingMap bm, ServiceContext sc) throws UnresolvedException
  {
    // The wrapper types the value with the datatype's getTypeof() rather than its id.
    RuleTestAssertions assertions = new RuleTestAssertions(new TypedValue(datatype.getTypeof(), value), typeService);
    ReferenceContext assertionContext = generateContextForAssertion(ctx);

    //Bind the expectedOutput
    RuleTestExpectedOutput expectedOutput = assertions.getExpectedOutput();
    // Expected output is optional, and a null one is skipped.
    if (null != expectedOutput)
    {
      tvBinder.bindByOperation(expectedOutput.toTypedValue(), assertionContext, bm, sc);
    }

    //Bind the resultAssertions and set the result on the assertions
    List<Expression> resultAssertions = assertions.getResultAssertions();
    // The result assertion list must be non-null because size() is called on it. An empty list
    // produces an empty replacement list.
    List<Expression> boundResultAssertions = Lists.newArrayListWithCapacity(resultAssertions.size());
    for (Expression resultAssertion: resultAssertions)
    {
      // The expression binder's result is cast to String, so any other result type throws
      // ClassCastException.
      String boundResultAssertion = (String) expressionBinder.bind(resultAssertion.getValue(),
                                                                   resultAssertion.datatype(), assertionContext, bm, sc);
      boundResultAssertions.add(new Expression(boundResultAssertion));
    }
    // The bound expressions replace the originals on the wrapper.
    assertions.setResultAssertions(boundResultAssertions);

    // The input value object is what is returned, not the wrapper.
    return value;
  }

  @Override
  void extractReferencesInternal(Object value, Datatype datatype, ReferenceContext md, ExtractReferencesContext ctx)
  {
    RuleTestAssertions assertions = new RuleTestAssertions(new TypedValue(datatype.getTypeof(), value), typeService);
    ReferenceContext assertionContext = generateContextForAssertion(md);

    //Extract references from the expectedOutput
    RuleTestExpectedOutput expectedOutput = assertions.getExpectedOutput();
    if (null != expectedOutput)
    {
      // Extraction uses the same nullable, breadcrumbed context as binding, so references are
      // reported under the assertion.
      tvBinder.extractReferences(expectedOutput.toTypedValue(), assertionContext, ctx);
    }

    for (Expression resultAssertion:assertions.getResultAssertions())
    {
      // Each result assertion is read as it is, and no list is rebuilt.
      expressionBinder.extractReferences(resultAssertion.getValue(), resultAssertion.datatype(), assertionContext, ctx);
    }
  }

  //Make a reference context that is nullable and has the test data assertion breadcrumb
  private ReferenceContext generateContextForAssertion(ReferenceContext ctx)
  {
    return ReferenceContext.refCtxBuilder(ctx).nullable().addBreadcrumb(BreadcrumbText.testDataAssertion).build();
  }

}
