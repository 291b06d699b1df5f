/*
 * Runs a typed value binder over each test case of a SupportsTestData object in three passes:
 * export binding turns local ids into uuids, reference extraction collects the objects the cases
 * point to, and import binding turns uuids back into local ids. Each case gets a reference context
 * built from the caller's builder with the test-data breadcrumb. The export pass marks the context
 * only nullable, while the other two use nullable and optional. Both binding passes hand the list
 * back through putTestCases after the binder has run on every element.
 */
package com.torneno.ix.data;

import com.torneno.ix.binding.BreadcrumbText;
import com.torneno.ix.binding.ExportBindingMap;
import com.torneno.ix.binding.ExtractReferencesContext;
import com.torneno.ix.binding.ImportBindingMap;
import com.torneno.ix.binding.ObjectReference;
import com.torneno.ix.binding.ReferenceContext;
import com.torneno.ix.data.binders.datatype.TypedValueBinder;
import com.torneno.ix.diagnostics.Diagnostic;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.type.TypedValue;

import java.util.List;

/**
 * Utilities for dealing with {@link SupportsTestData}
 */
public final class SupportsTestDataHelper {

  private SupportsTestDataHelper() {}

  static void bindIdsForTestData(SupportsTestData testDataSupport, ServiceContext serviceContext,
      ReferenceContext.Builder contextBuilder, ExportBindingMap bindings, List<Diagnostic> diagnosticsForBinder) throws AppianException {
    TypedValueBinder<TypedValue> b = new TypedValueBinder<>();
    List<TypedValue> testCases = testDataSupport.accessTestCases();
    for (TypedValue testCase : testCases) {
      // Export uses the context that is only nullable, unlike extraction and import, which pass
      // true.
      ReferenceContext ctx = generateTestDataReference(contextBuilder, testCase, false);
      b.bindLocalIdsToUuids(testCase, ctx, bindings, serviceContext, diagnosticsForBinder);
    }
    // The same list the binder worked on is written back, so the converted values replace the
    // stored test cases.
    testDataSupport.putTestCases(testCases);
  }

  static void extractReferencesForTestData(SupportsTestData testDataSupport, ServiceContext serviceContext, ReferenceContext.Builder contextBuilder,
      List<ObjectReference> references, List<Diagnostic> diagnosticsForBinder) throws AppianException {
    // One context, shared by all test cases, gathers every reference and diagnostic into the
    // caller's lists.
    ExtractReferencesContext ctx = new ExtractReferencesContext(serviceContext, references, diagnosticsForBinder);
    TypedValueBinder<TypedValue> b = new TypedValueBinder<>();
    for (TypedValue testCase : testDataSupport.accessTestCases()) {
      ReferenceContext md = generateTestDataReference(contextBuilder, testCase, true);
      b.extractReferences(testCase, md, ctx);
    }
  }

  static void findIdsForTestData(SupportsTestData testDataSupport, ServiceContext serviceContext, ReferenceContext.Builder contextBuilder,
      ImportBindingMap bindings, List<Diagnostic> diagnosticsForBinder) throws AppianException {
    TypedValueBinder<TypedValue> b = new TypedValueBinder<>();
    List<TypedValue> testCases = testDataSupport.accessTestCases();
    for (TypedValue testCase : testCases) {
      ReferenceContext ctx = generateTestDataReference(contextBuilder, testCase, true);
      b.bindUuidsToLocalIds(testCase, ctx, bindings, serviceContext, diagnosticsForBinder);
    }
    testDataSupport.putTestCases(testCases);
  }

  private static ReferenceContext generateTestDataReference(ReferenceContext.Builder contextBuilder, TypedValue testCase, boolean optional) {
    // The resulting context depends only on the optional flag; the test case takes no part in
    // building it.
    contextBuilder = optional ? contextBuilder.nullableAndOptional() : contextBuilder.nullable();
    return contextBuilder.breadcrumbs(BreadcrumbText.testData).build();
  }

}
