/*
 * Wraps a CustomBinder so that each binding result is written back into a parent ObjectProperty
 * rather than only changing the object passed in. Both bind directions follow the same order: they
 * check that setParentProperty was called, skip null objects, call the subclass hook, and store
 * the hook's returned value through the parent property.
 */
package com.torneno.ix.refs;

import com.torneno.ix.binding.ExportBindingMap;
import com.torneno.ix.binding.ImportBindingMap;
import com.torneno.ix.binding.ReferenceContext;
import com.torneno.ix.binding.UnresolvedException;
import com.torneno.ix.diagnostics.Diagnostic;
import com.torneno.services.ServiceContext;
import com.google.common.base.Preconditions;

import java.util.List;

public abstract class WriteBackCustomBinder<T> implements CustomBinder<T> {
  /**
   * Target for every binding result; it stays null until setParentProperty is called, and both
   * bind methods refuse to run while it is null.
   */
  private ObjectProperty<T> parentProperty;

  /**
   * Set the parent property ObjectProperty. This allows the binder
   * to directly set the value of the parent property with the result
   * of binding.
   * 
   * @param parentProperty ObjectProperty parent
   */
  public void setParentProperty(ObjectProperty<T> parentProperty) {
    this.parentProperty = parentProperty;
  }

  @Override
  public final void bindLocalIdsToUuids(T object, ReferenceContext md, ExportBindingMap bindings, ServiceContext sc, List<Diagnostic> d)
      throws UnresolvedException {
    // checkState throws IllegalStateException, so binding fails fast when no parent property has
    // been set.
    Preconditions.checkState(parentProperty != null, "The parent property must be set before trying to bind.");
    // A null object leaves the parent property's current value untouched instead of overwriting it
    // with a hook result.
    if (object == null) {
      return;
    }
    
    parentProperty.setValue(doBindLocalIdsToUuids(object, md, bindings, sc, d));
  }

  @Override
  public final void bindUuidsToLocalIds(T object, ReferenceContext md, ImportBindingMap bindings, ServiceContext sc, List<Diagnostic> d)
      throws UnresolvedException {
    Preconditions.checkState(parentProperty != null, "The parent property must be set before trying to bind.");
    if (object == null) {
      return;
    }
    
    parentProperty.setValue(doBindUuidsToLocalIds(object, md, bindings, sc, d));
  }
  
  /**
   * Whatever these hooks return replaces the parent property's value; returning the argument
   * unchanged keeps the same reference in place.
   */
  protected abstract T doBindLocalIdsToUuids(T object, ReferenceContext md, ExportBindingMap bindings, ServiceContext sc, List<Diagnostic> d)
      throws UnresolvedException;
  protected abstract T doBindUuidsToLocalIds(T object, ReferenceContext md, ImportBindingMap bindings, ServiceContext sc, List<Diagnostic> d)
      throws UnresolvedException;
}
