/*
 * Binds an array-valued datatype element by element. Each item goes through the binder for the
 * list's item type (from getTypeof) into a new array whose component class depends on whether the
 * operation is EXPORT or anything else.
 */
package com.torneno.ix.data.binders.datatype;

import com.torneno.ix.Operation;
import com.torneno.ix.binding.UnresolvedException;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.type.TypeClassResolver;
import com.torneno.type.util.DatatypeUtils;

import java.lang.reflect.Array;

class ListBinder extends DataTypeValueBinder {

  @Override
  Object bindInternal(Object value, Datatype datatype, SimpleCustomBinder.BindingMap bm, ServiceContext sc) throws UnresolvedException {
    Long itemsDatatypeId = datatype.getTypeof();
    DataTypeValueBinder itemsTb = DatatypeBinderResolver.getDatatypeBinder(itemsDatatypeId);

    // The value must be an Object array. The target array has the same length, so item i maps to
    // item i.
    Object[] sourceIds = (Object[]) value;
    Class<?> targetComponentType;
    if (bm.getOperation() == Operation.EXPORT) {
      targetComponentType = getExportTypeClass(itemsDatatypeId);
    } else {
      targetComponentType = getImportTypeClass(itemsDatatypeId);
    }

    // The array is created reflectively so that its runtime type matches the chosen class. Each
    // bound item must be assignable to that class, or the store fails.
    Object[] targetIds = (Object[]) Array.newInstance(targetComponentType, Array.getLength(value));

    Datatype itemsDatatype = DatatypeUtils.getDatatype(itemsDatatypeId, sc);
    for (int i = 0; i < sourceIds.length; i++) {
      targetIds[i] = itemsTb.bind(sourceIds[i], itemsDatatype, bm, sc);
    }
    return targetIds;
  }

  /**
   * Subclasses override these to change the element class. For example, IntegerKeyListBinder
   * returns String on export, so the result becomes a String[].
   */
  Class<?> getExportTypeClass(Long datatypeId) {
    return TypeClassResolver.getTypeClass(datatypeId);
  }

  Class<?> getImportTypeClass(Long datatypeId) {
    return TypeClassResolver.getTypeClass(datatypeId);
  }
}
