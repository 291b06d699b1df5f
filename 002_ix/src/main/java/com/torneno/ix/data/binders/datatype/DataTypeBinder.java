/*
 * Does the same two-way translation as the data store entity binder, but for datatype references
 * and through TypeRefBinder. On export a Long type id becomes a QName, and on import a QName
 * becomes a Long id.
 */
package com.torneno.ix.data.binders.datatype;

import com.torneno.ix.Operation;
import com.torneno.ix.binding.ExtractReferencesContext;
import com.torneno.ix.binding.ReferenceContext;
import com.torneno.ix.binding.UnresolvedException;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.type.TypeRef;

import javax.xml.namespace.QName;

class DataTypeBinder extends DataTypeValueBinder {
  @Override Object bindInternal(Object value, Datatype datatype, 
      ReferenceContext md, SimpleCustomBinder.BindingMap bm, ServiceContext sc) 
          throws UnresolvedException {
    TypeRefBinder binder = new TypeRefBinder();
    
    if (Operation.EXPORT == bm.getOperation()) {
      Long localId = (Long) value;
      TypeRef ref = new TypeRef(localId);
      bm.bindRefs(ref, md, binder, sc);
      return TypeRefBinder.getUuidOrException(ref);
    }
    
    QName uuid = (QName) value;
    TypeRef ref = new TypeRef();
    TypeRefBinder.setUuid(ref, uuid);
    bm.bindRefs(ref, md, binder, sc);
    // Returns the local Long id that bindRefs filled into the ref.
    return ref.getId();
  }

  @Override void extractReferencesInternal(Object value, Datatype datatype,
      ReferenceContext md, ExtractReferencesContext ctx) {

    TypeRefBinder binder = new TypeRefBinder();
    Long localId = (Long) value;
    TypeRef ref = new TypeRef(localId);
    // Extraction expects the Long id form, meaning a value as it is held locally.
    binder.extractReferences(ref, md, ctx);
  }
}
