/*
 * The resolver maps integer, string and username ids to this default binder, which delegates both
 * directions to the binding map and SimpleCustomBinder, passing the value and datatype on
 * unchanged.
 */
package com.torneno.ix.data.binders.datatype;

import com.torneno.ix.binding.ExtractReferencesContext;
import com.torneno.ix.binding.ReferenceContext;
import com.torneno.ix.binding.UnresolvedException;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.type.Datatype;

/**
 * Binds values through the binding map's bindRef and extracts references through SimpleCustomBinder.
 */
class DefaultDatatypeBinder extends DataTypeValueBinder {

  @Override
  Object bindInternal(Object value, Datatype datatype, ReferenceContext md, SimpleCustomBinder.BindingMap bm, ServiceContext sc) throws UnresolvedException {
    // Blank strings never reach here, because bind returns null for them first.
    return bm.bindRef(value, datatype, md, sc);
  }

  @Override
  void extractReferencesInternal(Object value, Datatype datatype, ReferenceContext md, ExtractReferencesContext ctx) {
    SimpleCustomBinder.extractRefId(value, datatype, md, ctx);
  }

}
