/*
 * Runs the same expression conversions on a bare String through ExpressionBinderHelper. The
 * do-methods return the converted string from WriteBackCustomBinder's hooks. They do not set it on
 * an owner object as DrillPathBinder does, because a String cannot be changed in place.
 */
package com.torneno.ix.data.binders;

import com.torneno.ix.binding.ExportBindingMap;
import com.torneno.ix.binding.ExtractReferencesContext;
import com.torneno.ix.binding.ImportBindingMap;
import com.torneno.ix.binding.ReferenceContext;
import com.torneno.ix.binding.UnresolvedException;
import com.torneno.ix.diagnostics.Diagnostic;
import com.torneno.ix.refs.WriteBackCustomBinder;
import com.torneno.services.ServiceContext;

import java.util.List;

public class ExpressionBinder extends WriteBackCustomBinder<String> {

  @Override
  protected String doBindLocalIdsToUuids(String expression, ReferenceContext referenceContext, ExportBindingMap bindings, ServiceContext sc, List<Diagnostic> diagnostics)
  throws UnresolvedException {
    // No null check is made here, unlike DrillPathBinder; the expression goes to the helper as
    // received.
    return ExpressionBinderHelper.externalizeExpression(expression, bindings, referenceContext, sc);
  }

  @Override
  protected String doBindUuidsToLocalIds(String expression, ReferenceContext referenceContext, ImportBindingMap bindings, ServiceContext sc, List<Diagnostic> diagnostics)
  throws UnresolvedException {
    return  ExpressionBinderHelper.internalizeExpression(expression, bindings, referenceContext, sc);
  }

  @Override
  public void extractReferences(String expression, ReferenceContext referenceContext, ExtractReferencesContext ctx) {
    // The service context is taken from ctx, as in DrillPathBinder.
    ExpressionBinderHelper.extractReferencesFromExpression(expression, ctx, referenceContext, ctx.getSc());
  }
}
