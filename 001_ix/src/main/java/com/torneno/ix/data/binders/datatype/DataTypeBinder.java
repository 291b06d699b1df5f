/*
 * Translates datatype references for export and import. On export, a Long local id is bound
 * through a TypeRef into its QName uuid. On any other operation, a QName is bound back into a
 * local id.
 */
package com.torneno.ix.data.binders.datatype;

import com.torneno.ix.Operation;
import com.torneno.ix.binding.UnresolvedException;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.type.TypeRef;

import javax.xml.namespace.QName;

class DataTypeBinder extends DataTypeValueBinder {
  @Override
  Object bindInternal(Object obj, Datatype dt, SimpleCustomBinder.BindingMap bm, ServiceContext sc) throws UnresolvedException {
    TypeRefBinder typeRefBinder = new TypeRefBinder();
    if (Operation.EXPORT == bm.getOperation()) {
      Long localId = (Long) obj;
      TypeRef ref = new TypeRef(localId);
      bm.bind(ref, typeRefBinder, sc);
      // The uuid is read from the ref that the binding has just filled in.
      return TypeRefBinder.getUuidOrException(ref);
    } else {
      QName uuid = (QName) obj;
      TypeRef ref = new TypeRef();
      TypeRefBinder.setUuid(ref, uuid);

      bm.bind(ref, typeRefBinder, sc);
      // The returned Long is whatever id the binding put on the ref.
      return ref.getId();
    }
  }
}
