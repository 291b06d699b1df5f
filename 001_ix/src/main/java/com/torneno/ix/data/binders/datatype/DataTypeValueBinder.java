package com.torneno.ix.data.binders.datatype;

import com.torneno.ix.binding.UnresolvedException;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.type.Datatype;

import org.apache.commons.lang.StringUtils;

/**
 * This is the base class that the DatatypeBinderResolver uses to retrieve
 * binder classes for a given Datatype. Any classes that pre-process
 * data (during import/export) based on the type need to extend
 * this class AND be mapped in DatatypeBinderResolver.
 *
 */
public abstract class DataTypeValueBinder {
  public final Object bind(Object value, Datatype dt, SimpleCustomBinder.BindingMap bm, ServiceContext sc) throws UnresolvedException {
    if (value != null && // If it's null, don't bind
          (!(value instanceof String) || // If it's not a string or
           !StringUtils.isBlank((String)value) || // if it is a string and not blank or
           this instanceof NoBinder)) { // we have explicitly mapped the datatype to a NoBinder
      return bindInternal(value, dt, bm, sc);
    } else {
      return null;
    }
 }

 abstract Object bindInternal(Object value, Datatype datatype, SimpleCustomBinder.BindingMap bindingMap, ServiceContext sc) throws UnresolvedException;
}
