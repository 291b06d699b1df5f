/*
 * Binds and extracts references for an array of activity class parameters by passing each element,
 * in array order, to one ActivityClassParameterBinder. The resolver maps both the bean type and
 * the list-of-bean type to this binder.
 */
package com.torneno.ix.data.binders.datatype;

import com.torneno.ix.binding.ExtractReferencesContext;
import com.torneno.ix.binding.ReferenceContext;
import com.torneno.ix.binding.UnresolvedException;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.process.ActivityClassParameter;
import com.torneno.suiteapi.type.Datatype;

public final class AcpBeanArrayBinder extends DataTypeValueBinder {

  @Override
  Object bindInternal(Object value, Datatype datatype, ReferenceContext md, SimpleCustomBinder.BindingMap bm, ServiceContext sc) throws UnresolvedException {
    ActivityClassParameter[] acps = (ActivityClassParameter[]) value;

    ActivityClassParameterBinder acpBinder = new ActivityClassParameterBinder();
    for (ActivityClassParameter acp : acps) {
      acpBinder.bindRefs(acp, md, bm, sc);
    }

    // The same array is returned because its elements are updated in place rather than copied; an
    // empty array comes back untouched.
    return value;
  }

  @Override
  void extractReferencesInternal(Object value, Datatype datatype, ReferenceContext md, ExtractReferencesContext ctx) {
    ActivityClassParameter[] acps = (ActivityClassParameter[]) value;

    ActivityClassParameterBinder acpBinder = new ActivityClassParameterBinder();
    for (ActivityClassParameter acp : acps) {
      acpBinder.extractReferences(acp, md, ctx);
    }
  }

}
