/*
 * Rewrites a report column's expression for export and import through ExpressionBinderHelper,
 * replacing the expression text on the column; a null expression leaves the column unchanged.
 */
package com.torneno.ix.data.binders;

import com.torneno.ix.binding.ExportBindingMap;
import com.torneno.ix.binding.ImportBindingMap;
import com.torneno.ix.binding.UnresolvedException;
import com.torneno.ix.diagnostics.Diagnostic;
import com.torneno.ix.refs.BindingOptions;
import com.torneno.ix.refs.CustomBinder;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.process.analytics2.Column;

import java.util.List;

public class ReportColumnBinder implements CustomBinder<Column> {

  @Override
  public void bindLocalIdsToUuids(
      Column column,
      ExportBindingMap bindings,
      BindingOptions opts,
      ServiceContext sc,
      List<Diagnostic> diagnostics) throws UnresolvedException {
    // No parameter names are passed, so the helper receives an empty varargs array.
    String columnExp = column.getExpression();
    if (columnExp == null) {
      return;
    }

    // Bind
    String externalizedRuleDefinition = ExpressionBinderHelper.externalizeExpression(columnExp, bindings, opts, sc);

    // Set bound expression on column
    column.setExpression(externalizedRuleDefinition);
  }

  @Override
  public void bindUuidsToLocalIds(
      Column column,
      ImportBindingMap bindings,
      BindingOptions opts,
      ServiceContext sc,
      List<Diagnostic> diagnostics) throws UnresolvedException {
    // Import uses the same null guard; the helper may block for rule propagation when the
    // expression references rule UUIDs.
    String columnExp = column.getExpression();
    if (columnExp == null) {
      return;
    }

    // Internalize
    String internalizedRuleDefinition = ExpressionBinderHelper.internalizeExpression(columnExp, bindings, opts, sc);

    // Set on column
    column.setExpression(internalizedRuleDefinition);
  }
}
