package com.torneno.ix.refs;

import com.torneno.ix.binding.ExportBindingMap;
import com.torneno.ix.binding.ExtractReferencesContext;
import com.torneno.ix.binding.ImportBindingMap;
import com.torneno.ix.binding.ReferenceContext;
import com.torneno.ix.binding.UnresolvedException;
import com.torneno.ix.diagnostics.Diagnostic;
import com.torneno.services.ServiceContext;

import java.util.List;

/**
 * Binds a single object that otherwise wouldn't match the generic logic present in {@link BeanBinder}.
 *
 * When a getter or class is annotated with {@link ForeignKeyCustomBinder}, {@link BeanBinder} instantiates
 * the binder class named there and calls its bind methods, passing in the same arguments passed to it.
 *
 * In this way, implementors of CustomBinder are able to treat a set of beans as a single object for the
 * purpose of binding.
 */
public interface CustomBinder<O> {
	void bindLocalIdsToUuids(O b, ReferenceContext ctx, ExportBindingMap bindings, ServiceContext sc, List<Diagnostic> diagnostics) throws UnresolvedException;
	void bindUuidsToLocalIds(O b, ReferenceContext ctx, ImportBindingMap bindings, ServiceContext sc, List<Diagnostic> diagnostics) throws UnresolvedException;

	/**
	 * Extract all references from the object.
	 */
	void extractReferences(O b, ReferenceContext ctx, ExtractReferencesContext refCtx);
}
