/*
 * Binds each activity class parameter in an array in turn, using one ActivityClassParameterBinder
 * instance for every element.
 */
package com.torneno.ix.data.binders.datatype;

import com.torneno.ix.binding.UnresolvedException;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.process.ActivityClassParameter;
import com.torneno.suiteapi.type.Datatype;

final class AcpBeanArrayBinder extends DataTypeValueBinder{
  @Override
  Object bindInternal(Object obj, Datatype dt, SimpleCustomBinder.BindingMap bm, ServiceContext sc) throws UnresolvedException {
    ActivityClassParameter[] value = (ActivityClassParameter[]) obj;
    ActivityClassParameterBinder acpBinder = new ActivityClassParameterBinder();
    for (ActivityClassParameter acp : value)
      acpBinder.bind(acp, bm, sc);

    // The same array object is returned, so any changes the binder makes are seen on its elements
    // rather than in a new array.
    return obj;
  }
}
