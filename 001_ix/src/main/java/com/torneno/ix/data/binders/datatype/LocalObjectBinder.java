package com.torneno.ix.data.binders.datatype;

import com.torneno.ix.binding.UnresolvedException;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.LocalObject;
import com.torneno.suiteapi.common.ObjectTypeMapping;
import com.torneno.suiteapi.process.TypedVariable;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.type.util.DatatypeUtils;

class LocalObjectBinder extends DataTypeValueBinder {

  @Override
  Object bindInternal(Object value, Datatype datatype, SimpleCustomBinder.BindingMap bm, ServiceContext sc) throws UnresolvedException {
    LocalObject lo = (LocalObject)value;
    int loType = lo.getType();
    int typeInt = TypedVariable.getTypeFromObjectTypeMappingType(loType);
    if (typeInt == -1) {
      throw new UnsupportedOperationException("Bind/Find operations are not " +
          " supported for the LocalObject type \"" + ObjectTypeMapping.getTypeName(loType) +
          "\" (Datatype: " + datatype + ").");
    } else {
      Long loValueDatatypeId = new Long(typeInt);
      DataTypeValueBinder tb = DatatypeBinderResolver.getDatatypeBinder(loValueDatatypeId);
      Datatype loValueDatatype = DatatypeUtils.getDatatype(loValueDatatypeId, sc);
      
      Object loValue = (lo.getId() != null ? lo.getId() : lo.getStringId());
      Object o = tb.bind(loValue, loValueDatatype, bm, sc);
      // Set the new value, setting the other non-used value to null just in case (otherwise the Object Mapper could 
      // try to map both Long & String to either one or the other (if they both set).
      if (o instanceof String) {
        lo.setStringId((String) o);
        lo.setId(null);
      } else if (o instanceof Long) {
        lo.setId((Long) o);
        lo.setStringId(null);
      } else {
        lo.setId(null);
        lo.setStringId(null);
      }
      return lo;
    }
  }
}
