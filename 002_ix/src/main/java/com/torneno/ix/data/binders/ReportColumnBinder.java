/*
 * Rewrites the expression text of an analytics report column between local and portable form by
 * delegating to ExpressionBinderHelper, and extracts the references that text contains. Each
 * method first narrows the reference context with the column's name, so references found in the
 * expression are reported under that column.
 */
package com.torneno.ix.data.binders;

import com.torneno.ix.binding.ExportBindingMap;
import com.torneno.ix.binding.ExtractReferencesContext;
import com.torneno.ix.binding.ImportBindingMap;
import com.torneno.ix.binding.ReferenceContext;
import com.torneno.ix.binding.UnresolvedException;
import com.torneno.ix.diagnostics.Diagnostic;
import com.torneno.ix.refs.CustomBinder;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.process.analytics2.Column;
import com.google.common.base.Strings;

import java.util.List;

public class ReportColumnBinder implements CustomBinder<Column>
{

    @Override
    public void bindLocalIdsToUuids(Column column, ReferenceContext referenceContext, ExportBindingMap bindingMap, ServiceContext sc, List<Diagnostic> diagnostics) throws UnresolvedException
    {
        String columnExp = column.getExpression();
        // A column without an expression is left unchanged and gets no breadcrumbed context.
        if (columnExp == null) return;
        
        referenceContext = getRefMd(column, referenceContext);
        // The helper returns the whole rewritten expression, which replaces the old text rather
        // than being merged into it.
        String externalizedRuleDefinition = ExpressionBinderHelper.externalizeExpression(columnExp, bindingMap, referenceContext, sc);
        column.setExpression(externalizedRuleDefinition);
    }

    @Override
    public void bindUuidsToLocalIds(Column column, ReferenceContext referenceContext, ImportBindingMap bindingMap, ServiceContext sc, List<Diagnostic> diagnostics) throws UnresolvedException
    {
        String columnExp = column.getExpression();
        if (columnExp == null) return;
        
        referenceContext = getRefMd(column, referenceContext);
        String internalizedRuleDefinition = ExpressionBinderHelper.internalizeExpression(columnExp, bindingMap, referenceContext, sc);
        column.setExpression(internalizedRuleDefinition);
    }
    
    @Override
    public void extractReferences(Column column, ReferenceContext referenceContext, ExtractReferencesContext extractReferencesContext)
    {
        String columnExp = column.getExpression();

        referenceContext = getRefMd(column, referenceContext);
        // This method receives no ServiceContext, so the helper gets the one held by the
        // extraction context; the expression is passed exactly as read.
        ExpressionBinderHelper.extractReferencesFromExpression(columnExp, extractReferencesContext, referenceContext, extractReferencesContext.getSc());
    }

    private ReferenceContext getRefMd(Column column, ReferenceContext ctx) {
        // A null or empty column name keeps the parent context unchanged.
        return Strings.isNullOrEmpty(column.getName())  ? ctx : ReferenceContext.refCtxBuilder(ctx).addBreadcrumb(column.getName()).build();
    }
}
