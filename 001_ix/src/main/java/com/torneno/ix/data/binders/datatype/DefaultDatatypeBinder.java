package com.torneno.ix.data.binders.datatype;

import com.torneno.ix.binding.UnresolvedException;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.type.Datatype;

/**
 * This is the Default binding method. It calls the bind method on
 * the binding map with the value passed in.
 */
class DefaultDatatypeBinder extends DataTypeValueBinder {
  @Override
  Object bindInternal(Object obj, Datatype dt, SimpleCustomBinder.BindingMap bm, ServiceContext sc) throws UnresolvedException {
    return bm.bind(obj, dt, sc);
  }
}
