/*
 * Rewrites a DrillPath's expression string in place during export and import, handing all parsing
 * to ExpressionBinderHelper. Export externalizes the expression's references and import
 * internalizes them; each method writes the result back with setExpression. A null expression is
 * left as is. Reference extraction passes the expression to the helper so its dependencies can be
 * collected.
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
import com.torneno.suiteapi.process.analytics2.DrillPath;

import java.util.List;

/**
 * 
 * Binds the expression of a DrillPath when exporting/importing.
 */
public class DrillPathBinder implements CustomBinder<DrillPath> {
	
	@Override
	public void bindLocalIdsToUuids(DrillPath drillPath, ReferenceContext referenceContext, ExportBindingMap bindings, ServiceContext sc,
	        List<Diagnostic> diagnostics) throws UnresolvedException {
		
		String expression = drillPath.getExpression();
		// Only the expression is null-checked; a null drillPath would fail on getExpression.
		if(expression == null) {
			return;
		} 
		
		String externalizedRuleDefinition =(ExpressionBinderHelper.externalizeExpression(expression, bindings, referenceContext, sc));
		
		drillPath.setExpression(externalizedRuleDefinition);
	}

	@Override
	public void bindUuidsToLocalIds(DrillPath drillPath, ReferenceContext referenceContext, ImportBindingMap bindings, ServiceContext sc,
	        List<Diagnostic> diagnostics) throws UnresolvedException {
		String expression = drillPath.getExpression();
		if(expression == null) {
			return;
		} 
		
		// This is the reverse of the export step and uses the same helper, so both directions
		// change together if the expression format changes.
		String internalizedRuleDefinition =(ExpressionBinderHelper.internalizeExpression(expression, bindings, referenceContext, sc));
		
		drillPath.setExpression(internalizedRuleDefinition);
	}

	@Override
	public void extractReferences(DrillPath drillPath, ReferenceContext referenceContext, ExtractReferencesContext ctx) {
		// There is no null guard here, so a null expression goes straight to the helper, and the
		// service context comes from ctx because this method receives none.
		ExpressionBinderHelper.extractReferencesFromExpression(drillPath.getExpression(), ctx, referenceContext, ctx.getSc());
	}

}
