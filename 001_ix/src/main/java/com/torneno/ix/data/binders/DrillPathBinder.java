/*
 * Rewrites a drill path's expression through ExpressionBinderHelper: local references are
 * externalized on export and internalized on import. A null expression is left untouched in both
 * directions. The bindings, options and service context are passed straight through to the helper,
 * and diagnostics are not used.
 */
package com.torneno.ix.data.binders;

import com.torneno.ix.binding.ExportBindingMap;
import com.torneno.ix.binding.ImportBindingMap;
import com.torneno.ix.binding.UnresolvedException;
import com.torneno.ix.diagnostics.Diagnostic;
import com.torneno.ix.refs.BindingOptions;
import com.torneno.ix.refs.CustomBinder;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.process.analytics2.DrillPath;

import java.util.List;

public class DrillPathBinder implements CustomBinder<DrillPath> {

    /**
     * {@inheritDoc}
     */
    @Override
    public void bindLocalIdsToUuids(DrillPath drillPath, ExportBindingMap bindings, BindingOptions opts, ServiceContext ctx, List<Diagnostic> diagnostics) throws UnresolvedException {
    	String expression = drillPath.getExpression();
    	if (expression == null) {
    		return;
    	}
    	
    	// The rewritten string replaces the expression in place, so the drill path carries the
    	// exported form from here on.
    	String externalizedRuleDefinition = ExpressionBinderHelper.externalizeExpression(expression, bindings, opts, ctx);
    	drillPath.setExpression(externalizedRuleDefinition);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void bindUuidsToLocalIds(DrillPath drillPath, ImportBindingMap bindings, BindingOptions opts, ServiceContext ctx, List<Diagnostic> diagnostics) throws UnresolvedException {
    	String expression = drillPath.getExpression();
    	if (expression == null) {
    		return;
    	}
    	
    	// This is the inverse of export: the helper resolves the exported references against the
    	// import bindings, and the result overwrites the expression.
    	String internalizedRuleDefinition = ExpressionBinderHelper.internalizeExpression(expression, bindings, opts, ctx);
    	drillPath.setExpression(internalizedRuleDefinition);
    	
    }
}
