/*
 * Resolves a datatype's qualified name to its numeric id in one of two modes. When an ix binding
 * is present, the name goes through that binding, either with a reference context derived from a
 * stored base context or by a plain bind. When there is no ix binding, the name is looked up
 * directly in the type service.
 */
package com.torneno.ix.data.binders.datatype;

import com.torneno.ix.binding.Binding;
import com.torneno.ix.binding.BindingOptions;
import com.torneno.ix.binding.BreadcrumbText;
import com.torneno.ix.binding.ReferenceContext;
import com.torneno.ix.binding.UnresolvedException;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;
import com.torneno.suiteapi.type.exceptions.InvalidTypeReferenceException;
import com.google.common.base.Optional;

import java.util.Objects;

import javax.xml.namespace.QName;

public final class DatatypeImportBinding {

  private final TypeService typeService;

  private final Binding<QName, Long> ixBinding;

  private final Optional<ReferenceContext> baseRefCtx;

  public DatatypeImportBinding(TypeService typeService) {
    this.typeService = typeService;
    this.ixBinding = null;
    this.baseRefCtx = Optional.absent();
  }

  public DatatypeImportBinding(TypeService typeService, boolean isIxContext) {
    this.typeService = typeService;
    // Passing true binds names through a wrapper over the same type service, with no base
    // reference context.
    this.ixBinding = isIxContext ? new DatatypeImportBindingTypeServiceWrapper(typeService) : null;
    this.baseRefCtx = Optional.absent();
  }

  public DatatypeImportBinding(TypeService typeService, Binding<QName, Long> ixBinding, ReferenceContext baseRefCtx) {
    this.typeService = typeService;
    // Both arguments are required, since requireNonNull and Guava's Optional.of each throw
    // NullPointerException on null.
    this.ixBinding = Objects.requireNonNull(ixBinding);
    this.baseRefCtx = Optional.of(baseRefCtx);
  }

  public Long bindReference(QName datatypeQName, BindingOptions bindingOpts, BreadcrumbText additionalBreadcrumb) throws InvalidTypeException, UnresolvedException {
    if (isIxContext()) {
      if (baseRefCtx.isPresent()) {
        // The derived context adds the caller's options and one more breadcrumb on top of the base
        // context.
        ReferenceContext refCtx = ReferenceContext.refCtxBuilder(baseRefCtx.get()).opts(bindingOpts).addBreadcrumb(additionalBreadcrumb).build();
        return ixBinding.bindReference(datatypeQName, refCtx);       
      }
      return ixBinding.bind(datatypeQName);

    } else {
      Datatype datatype = typeService.getTypeByQualifiedName(datatypeQName);
      if (datatype == null) {
        // A name the type service cannot find fails with that single name instead of returning
        // null.
        throw new InvalidTypeReferenceException(new QName[] {datatypeQName});
      }
      return datatype.getId();
    }
  }

  public TypeService getTypeService() {
    return typeService;
  }

  public boolean isIxContext() {
    return ixBinding != null;
  }
}
