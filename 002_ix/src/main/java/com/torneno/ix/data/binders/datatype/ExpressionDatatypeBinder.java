/*
 * Binds expression strings by delegating to ExpressionBinderHelper. Export externalizes them with
 * the export binding map, and import internalizes them with the import binding map. Extraction
 * collects the references found inside the expression.
 */
package com.torneno.ix.data.binders.datatype;

import com.torneno.ix.binding.ExtractReferencesContext;
import com.torneno.ix.binding.ReferenceContext;
import com.torneno.ix.binding.UnresolvedException;
import com.torneno.ix.data.binders.ExpressionBinderHelper;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.type.Datatype;

public class ExpressionDatatypeBinder extends DataTypeValueBinder {

  @Override
  Object bindInternal(Object value, Datatype datatype, ReferenceContext mdContext, SimpleCustomBinder.BindingMap bindingMap, ServiceContext sc)
      throws UnresolvedException {

    String expression = (String) value;
    switch (bindingMap.getOperation()) {
    case EXPORT:
      return ExpressionBinderHelper.externalizeExpression(expression, bindingMap.getExportBindingMap(), mdContext, sc);
    case IMPORT:
      return ExpressionBinderHelper.internalizeExpression(expression, bindingMap.getImportBindingMap(), mdContext, sc);
    // Any operation other than import or export is rejected.
    default:
      throw new IllegalArgumentException("Expected IMPORT or EXPORT");
    }
  }

  @Override
  void extractReferencesInternal(Object value, Datatype datatype, ReferenceContext mdContext, ExtractReferencesContext ctx) {
    String expression = (String) value;
    ExpressionBinderHelper.extractReferencesFromExpression(expression, ctx, mdContext, ctx.getSc());
  }

}
