/*
 * Binds a variant value, a TypedValue that wraps a value of its own type. The binder and datatype
 * are chosen from the wrapped instance type, and the bound result is written back into the same
 * TypedValue, which is returned.
 */
package com.torneno.ix.data.binders.datatype;

import com.torneno.ix.binding.UnresolvedException;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.util.DatatypeUtils;

class VariantBinder extends DataTypeValueBinder {

  @Override
  Object bindInternal(Object value, Datatype datatype, SimpleCustomBinder.BindingMap bm, ServiceContext sc) throws UnresolvedException {
    TypedValue tv = (TypedValue)value;
    Long tvTypeId = tv.getInstanceType();
    DataTypeValueBinder tb = DatatypeBinderResolver.getDatatypeBinder(tvTypeId);
    Datatype tvType = DatatypeUtils.getDatatype(tvTypeId, sc);

    Object variantValue = tb.bind(tv.getValue(), tvType, bm, sc);
    tv.setValue(variantValue);
    return tv;
  }
}
