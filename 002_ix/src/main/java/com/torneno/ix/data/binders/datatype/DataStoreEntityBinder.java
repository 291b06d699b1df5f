/*
 * Translates a data store entity value between its local string id and its uuid, depending on
 * direction. On export the local id goes in and the uuid comes out; on any other operation it
 * works the other way round. DataStoreEntityRefBinder does the lookup through the binding map.
 */
package com.torneno.ix.data.binders.datatype;

import com.torneno.ix.Operation;
import com.torneno.ix.binding.ExtractReferencesContext;
import com.torneno.ix.binding.ReferenceContext;
import com.torneno.ix.binding.UnresolvedException;
import com.torneno.ix.data.binders.DataStoreEntityRefBinder;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.type.external.config.DataStoreEntityRef;

class DataStoreEntityBinder extends DataTypeValueBinder {

  @Override Object bindInternal(Object value, Datatype datatype, ReferenceContext md, SimpleCustomBinder.BindingMap bm, ServiceContext sc)
      throws UnresolvedException {
    DataStoreEntityRefBinder binder = new DataStoreEntityRefBinder();

    if (Operation.EXPORT == bm.getOperation()) {
      String localId = (String) value;
      DataStoreEntityRef ref = new DataStoreEntityRef(localId);
      bm.bindRefs(ref, md, binder, sc);
      // Reads the uuid that bindRefs wrote into the ref during export.
      return DataStoreEntityRefBinder.getUuid(ref);
    }

    String uuid = (String) value;
    DataStoreEntityRef ref = new DataStoreEntityRef();
    DataStoreEntityRefBinder.setUuid(ref, uuid);
    bm.bindRefs(ref, md, binder, sc);
    // On import the ref starts with only a uuid, and after bindRefs its id holds the resolved
    // local id.
    return ref.getId();
  }

  @Override void extractReferencesInternal(Object value, Datatype datatype, ReferenceContext md, ExtractReferencesContext ctx) {

    DataStoreEntityRefBinder binder = new DataStoreEntityRefBinder();
    String localId = (String) value;
    DataStoreEntityRef ref = new DataStoreEntityRef(localId);
    // Extraction always treats the value as a local id string, which is the export-side form.
    binder.extractReferences(ref, md, ctx);
  }

}
