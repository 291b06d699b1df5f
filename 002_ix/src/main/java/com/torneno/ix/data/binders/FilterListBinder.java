/*
 * Rewrites the value expression held inside each filter of a list, either from local ids to uuids
 * on export or back on import, and collects the references those expressions contain. All three
 * operations first add a default-filter breadcrumb to the reference context. Each filter's
 * expression then goes through ExpressionBinderHelper one at a time. On export and import the
 * rewritten string is stored back into the same Filter object by reflection, so the caller's list
 * is changed in place.
 */
package com.torneno.ix.data.binders;

import com.torneno.common.ClassUtils;
import com.torneno.common.query.Filter;
import com.torneno.ix.binding.BreadcrumbText;
import com.torneno.ix.binding.ExportBindingMap;
import com.torneno.ix.binding.ExtractReferencesContext;
import com.torneno.ix.binding.ImportBindingMap;
import com.torneno.ix.binding.ReferenceContext;
import com.torneno.ix.binding.UnresolvedException;
import com.torneno.ix.diagnostics.Diagnostic;
import com.torneno.ix.refs.CustomBinder;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.type.TypedValue;

import java.util.List;

public class FilterListBinder implements CustomBinder<List<Filter<TypedValue>>> {

  /**
   * This must match the declared field name inside Filter exactly, because it is written
   * reflectively by that name and a rename in Filter would not be caught at compile time.
   */
  static final String VALUE_EXPR_FIELD = "valueExpression";

  @Override
  public void bindLocalIdsToUuids(List<Filter<TypedValue>> filters,
                                  ReferenceContext md,
                                  ExportBindingMap bindings,
                                  ServiceContext sc,
                                  List<Diagnostic> diagnostics) throws UnresolvedException {
    // A null list is treated as nothing to bind, and the method returns without touching the
    // bindings.
    if (filters == null) {
      return;
    }

    // The breadcrumb is built once per call and shared by every filter in the list.
    md = getDefaultFilterRefMd(md);

    for (Filter<TypedValue> f : filters) {
      String expr = f.getValueExpression();
      expr = ExpressionBinderHelper.externalizeExpression(expr, bindings, md, sc);
      // The field is looked up on Filter.class itself, so the target object's declared field on
      // that class is the one overwritten.
      ClassUtils.setDeclaredField(Filter.class, f, VALUE_EXPR_FIELD, expr);
    }
  }

  @Override
  public void bindUuidsToLocalIds(List<Filter<TypedValue>> filters,
                                  ReferenceContext md,
                                  ImportBindingMap bindings,
                                  ServiceContext sc,
                                  List<Diagnostic> diagnostics) throws UnresolvedException {
    if (filters == null) {
      return;
    }
    
    md = getDefaultFilterRefMd(md);

    for (Filter<TypedValue> f : filters) {
      String expr = f.getValueExpression();
      // The import side uses the same per-filter read, convert and write sequence as export, only
      // with internalization.
      expr = ExpressionBinderHelper.internalizeExpression(expr, bindings, md, sc);
      ClassUtils.setDeclaredField(Filter.class, f, VALUE_EXPR_FIELD, expr);
    }
  }

  @Override
  public void extractReferences(List<Filter<TypedValue>> filters,
                                ReferenceContext md,
                                ExtractReferencesContext ctx) {
    if (filters == null) {
      return;
    }
    
    md = getDefaultFilterRefMd(md);

    for (Filter<TypedValue> f : filters) {
      String expr = f.getValueExpression();
      // Extraction only reads the expressions, so the filters are left unmodified.
      ExpressionBinderHelper.extractReferencesFromExpression(expr, ctx, md, ctx.getSc());
    }
  }
  
  /**
   * Returns a new context derived from the given base with one extra breadcrumb, leaving the base
   * context as it was.
   */
  private static ReferenceContext getDefaultFilterRefMd(ReferenceContext base) {
    return ReferenceContext.refCtxBuilder(base)
    .addBreadcrumb(BreadcrumbText.recordTypeDefaultFilterValueExpr)
    .build();
  }

}
