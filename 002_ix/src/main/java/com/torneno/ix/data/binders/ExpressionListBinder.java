/*
 * Converts a list of expression strings between their local-id form and their uuid form, and
 * collects the references they contain. All three operations pass the whole list to
 * ExpressionBinderHelper. The two binding hooks return the converted list to the
 * WriteBackCustomBinder base class instead of changing the argument here.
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

/**
 * Automatically binds the underlying type references from the local form (ids) to the external
 * form (uuids) and vice versa.
 */
public class ExpressionListBinder extends WriteBackCustomBinder<List<String>> {

  /**
   * Export direction: the helper rewrites local ids in each expression to uuids, using the export
   * bindings and the caller's reference context unchanged.
   */
  @Override
  protected List<String> doBindLocalIdsToUuids(List<String> expressions,
                                               ReferenceContext md,
                                               ExportBindingMap bindings,
                                               ServiceContext sc,
                                               List<Diagnostic> diagnostics) throws UnresolvedException {
    return ExpressionBinderHelper.externalizeExpressions(expressions, bindings, md, sc);
  }

  /**
   * Import direction, the mirror of the export hook: uuids found in the expressions are resolved
   * back to local ids through the import bindings.
   */
  @Override
  protected List<String> doBindUuidsToLocalIds(List<String> expressions,
                                               ReferenceContext md,
                                               ImportBindingMap bindings,
                                               ServiceContext sc,
                                               List<Diagnostic> diagnostics) throws UnresolvedException {
    return ExpressionBinderHelper.internalizeExpressions(expressions, bindings, md, sc);
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public void extractReferences(List<String> expressions, ReferenceContext md, ExtractReferencesContext ctx) {
    // The service context comes from the extraction context itself, because this method is not
    // given one as a parameter.
    ExpressionBinderHelper.extractReferencesFromExpressions(expressions, ctx, md, ctx.getSc());
  }
}
