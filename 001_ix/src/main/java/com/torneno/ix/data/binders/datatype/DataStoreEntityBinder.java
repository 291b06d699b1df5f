/*
 * Translates a data store entity value between a local string id and a uuid. The value is wrapped
 * in a DataStoreEntityRef and bound through the map with a DataStoreEntityRefBinder. Export maps a
 * local id to a uuid; every other operation maps a uuid back to a local id.
 */
package com.torneno.ix.data.binders.datatype;

import com.torneno.ix.Operation;
import com.torneno.ix.binding.UnresolvedException;
import com.torneno.ix.data.binders.DataStoreEntityRefBinder;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.type.external.config.DataStoreEntityRef;

class DataStoreEntityBinder extends DataTypeValueBinder {
  @Override
  Object bindInternal(Object obj, Datatype dt, SimpleCustomBinder.BindingMap bm, ServiceContext sc) throws UnresolvedException {
    DataStoreEntityRefBinder dseRefBinder = new DataStoreEntityRefBinder();
    if (Operation.EXPORT == bm.getOperation()) {
      String localId = (String) obj;
      DataStoreEntityRef ref = new DataStoreEntityRef(localId);
      bm.bind(ref, dseRefBinder, sc);
      // The uuid is read back from the ref after binding has filled it in.
      return DataStoreEntityRefBinder.getUuid(ref);
    } else {
      String uuid = (String) obj;
      DataStoreEntityRef ref = new DataStoreEntityRef();
      DataStoreEntityRefBinder.setUuid(ref, uuid);

      bm.bind(ref, dseRefBinder, sc);
      // The result is the id the binding set on the ref, not the uuid that was passed in.
      return ref.getId();
    }
  }
}
