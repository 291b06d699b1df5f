package com.torneno.ix.refs;

import com.torneno.ix.binding.ExportBindingMap;
import com.torneno.ix.binding.ImportBindingMap;
import com.torneno.ix.binding.UnresolvedException;
import com.torneno.ix.diagnostics.Diagnostic;
import com.torneno.services.ServiceContext;

import java.util.List;

/**
 * Allows for custom code to support complex object relationships. This custom
 * class binder should be instantiated by the {@link BeanBinder}
 * class and be called to perform the complex object relationship binding. These interfaces
 * are necessary for complex object relationship binding because they have a fundamentally
 * different structure that prevents the standard binding processors from working.
 *
 * @param <O>
 * @see BeanBinder
 *
 */
public interface CustomBinder<O> {
  public void bindLocalIdsToUuids(O o, ExportBindingMap bindings, BindingOptions options, ServiceContext sc,
      List<Diagnostic> diagnostics) throws UnresolvedException;

  public void bindUuidsToLocalIds(O o, ImportBindingMap bindings, BindingOptions options, ServiceContext sc,
      List<Diagnostic> diagnostics) throws UnresolvedException;
}
