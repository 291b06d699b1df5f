package com.torneno.ix.data.binders.datatype;

import com.torneno.ix.binding.Binding;
import com.torneno.ix.binding.UnresolvedException;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;
import com.torneno.suiteapi.type.exceptions.InvalidTypeReferenceException;
import com.torneno.type.util.DatatypeUtils;

import javax.xml.namespace.QName;

/**
 * If this import is part of an Import package import, datatype references
 * are bound through the ix binding.
 *
 * In a non-ix context, this is a convenience wrapper around TypeService.
 *
 */
public final class DatatypeImportBinding {
  private final TypeService typeService;
  private final Binding<QName, Long> ixBinding;

  public DatatypeImportBinding(TypeService typeService) {
    this(typeService, (Binding<QName, Long>)null);
  }

  public DatatypeImportBinding(TypeService typeService, boolean isIxContext){
    this(typeService, isIxContext?new DatatypeImportBindingTypeServiceWrapper(typeService):null);
  }

  public DatatypeImportBinding(TypeService typeService, Binding<QName, Long> ixBinding){
    this.ixBinding = ixBinding;
    this.typeService = typeService;
  }

  /**
   * Convenience function to handle this.isIxContext decision.
   *
   * @throws UnresolvedException only in the case of ixContext
   * @throws InvalidTypeException
   */
  public Long bindNotNull(QName datatypeQName) throws InvalidTypeException, UnresolvedException {
    if(this.isIxContext()){
      return this.ixBinding.bindNotNull(datatypeQName);
    } else {
      Datatype datatype = DatatypeUtils.getDatatype(datatypeQName, typeService);
      if(datatype==null){
        throw new InvalidTypeReferenceException(new QName[]{datatypeQName});
      } else {
        return datatype.getId();
      }
    }
  }

  public TypeService getTypeService() {
    return typeService;
  }

  public boolean isIxContext() {
    return ixBinding != null;
  }
}
