/*
 * Resolves XSD import references, given as qualified names, to Long ids through the import binding
 * and reference context supplied at construction. The type service and datatype repository
 * provider are passed on to the base class.
 */
package com.torneno.ix.data;

import com.torneno.ix.binding.Binding;
import com.torneno.ix.binding.ReferenceContext;
import com.torneno.ix.binding.UnresolvedReferenceException;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.type.model.DatatypeModelRepositoryProvider;

import java.util.Objects;

import javax.xml.namespace.QName;

public class IxXsdSchemaLocator extends AbstractXsdSchemaLocator {

  private final Binding<QName, Long> importBinding;
  private final ReferenceContext ctx;

  protected IxXsdSchemaLocator(ReferenceContext ctx, Binding<QName, Long> importBinding, TypeService ts, DatatypeModelRepositoryProvider dtmRepoProvider) {
    super(ts, dtmRepoProvider);
    // Both values are checked for null here, so bindReference never runs with a missing binding or
    // context.
    this.importBinding = Objects.requireNonNull(importBinding);
    this.ctx = Objects.requireNonNull(ctx);
  }
  
  protected Binding<QName, Long> getImportBinding() {
    return importBinding;
  }

  @Override
  protected Long bindReference(QName importReferenceQName) throws UnresolvedReferenceException {
    // A name that the binding cannot resolve surfaces as UnresolvedReferenceException.
    return getImportBinding().bindReference(importReferenceQName, ctx);
  }
}
