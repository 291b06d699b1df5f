/*
 * Pass-through binder for datatypes whose values hold no references: binding returns the value
 * unchanged, and reference extraction adds nothing to the context.
 */
package com.torneno.ix.data.binders.datatype;

import com.torneno.ix.binding.ExtractReferencesContext;
import com.torneno.ix.binding.ReferenceContext;
import com.torneno.ix.binding.UnresolvedException;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.type.Datatype;

final class NoBinder extends DataTypeValueBinder
{
  @Override
  Object bindInternal(Object value, Datatype datatype, ReferenceContext md, SimpleCustomBinder.BindingMap bm, ServiceContext sc) throws UnresolvedException
  {
    return value;
  }

  @Override
  void extractReferencesInternal(Object value, Datatype datatype, ReferenceContext md, ExtractReferencesContext ctx)
  {
    
  }
}
