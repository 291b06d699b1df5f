/*
 * Binds a record value by position: the value is an array whose i-th element belongs to the
 * datatype's i-th instance property. Each element goes to the binder for that property's own
 * datatype, so nested records and references recurse through the same resolver. Binding builds a
 * new array of results, while extraction walks the same elements without producing output.
 */
package com.torneno.ix.data.binders.datatype;

import com.torneno.ix.binding.ExtractReferencesContext;
import com.torneno.ix.binding.ReferenceContext;
import com.torneno.ix.binding.UnresolvedException;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.NamedTypedValue;
import com.torneno.type.util.DatatypeUtils;

import java.lang.reflect.Array;

class RecordBinder extends DataTypeValueBinder
{
  @Override
  Object bindInternal(Object value, Datatype datatype, ReferenceContext md, SimpleCustomBinder.BindingMap bm, ServiceContext sc) throws UnresolvedException
  {
    NamedTypedValue[] props = datatype.getInstanceProperties();
    Object[] propsValue = new Object[props.length];
    for (int i = 0; i < props.length; i++)
    {
      // Array.get accepts object and primitive arrays alike. It throws IllegalArgumentException
      // for a non-array and ArrayIndexOutOfBoundsException when the array is shorter than the
      // property list; for example, 3 properties over a 2-element array fail at i = 2.
      Object propValue = Array.get(value, i);
      Long propDatatypeId = props[i].getInstanceType();
      DataTypeValueBinder propTypeBinder = DatatypeBinderResolver.getDatatypeBinder(propDatatypeId);
      Datatype propDatatype = DatatypeUtils.getDatatype(propDatatypeId, sc);
      propsValue[i] = propTypeBinder.bind(propValue, propDatatype, md, bm, sc);
    }
    // The result is a fresh Object[] sized to the property count, and the input array is not
    // written.
    return propsValue;
  }
  
  @Override
  void extractReferencesInternal(Object value, Datatype datatype, ReferenceContext md, ExtractReferencesContext ctx)
  {
    NamedTypedValue[] props = datatype.getInstanceProperties();
    for (int i = 0; i < props.length; i++)
    {
      Object propValue = Array.get(value, i);
      Long propDatatypeId = props[i].getInstanceType();
      DataTypeValueBinder propTypeBinder = DatatypeBinderResolver.getDatatypeBinder(propDatatypeId);
      Datatype propDatatype = DatatypeUtils.getDatatype(propDatatypeId, ctx.getSc());
      propTypeBinder.extractReferences(propValue, propDatatype, md, ctx);
    }
  }
}
