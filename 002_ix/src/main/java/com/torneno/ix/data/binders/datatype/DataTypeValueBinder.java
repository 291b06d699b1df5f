/*
 * Base class for all datatype value binders. bind and extractReferences screen out empty input and
 * then dispatch to the package-private hooks that each subclass implements.
 */
package com.torneno.ix.data.binders.datatype;

import com.torneno.ix.binding.ExtractReferencesContext;
import com.torneno.ix.binding.ReferenceContext;
import com.torneno.ix.binding.UnresolvedException;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.type.Datatype;

import org.apache.commons.lang.StringUtils;

public abstract class DataTypeValueBinder {

  public final Object bind(Object value, Datatype datatype,
      ReferenceContext md, SimpleCustomBinder.BindingMap bm, ServiceContext sc) throws UnresolvedException {

    // Null returns null for every binder. A blank string such as "  " returns null for every
    // binder except NoBinder, which receives it in bindInternal instead.
    if (value == null || (value instanceof String && StringUtils.isBlank((String) value) && !(this instanceof NoBinder))) {
      return null;
    }

    return bindInternal(value, datatype, md, bm, sc);
  }

  abstract Object bindInternal(Object value, Datatype datatype,
      ReferenceContext md, SimpleCustomBinder.BindingMap bm, ServiceContext sc)
  throws UnresolvedException;

  /**
   * Extracts the references held by the given value; null and blank string values are skipped.
   */
  public final void extractReferences(Object value, Datatype datatype,
      ReferenceContext md, ExtractReferencesContext ctx) {

    // Uses the same screen as bind, so NoBinder is also the only subclass whose extraction sees
    // blank strings.
    if (value == null || (value instanceof String && StringUtils.isBlank((String) value) && !(this instanceof NoBinder))) {
      return;
    }

    this.extractReferencesInternal(value, datatype, md, ctx);
  }

  abstract void extractReferencesInternal(Object value, Datatype datatype,
      ReferenceContext md, ExtractReferencesContext ctx);
  
}
