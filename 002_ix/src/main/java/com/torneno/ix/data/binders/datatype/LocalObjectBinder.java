/*
 * Binds a local-object value by mapping its object type to a datatype id, then passing the
 * object's numeric id or string id to the binder for that datatype. Binding writes the result back
 * into the same LocalObject and leaves at most one of the two id fields set, chosen by the
 * result's runtime class. Reference extraction takes the same lookup path but only forwards the
 * inner value. Types with no mapping are rejected before any binder lookup.
 */
package com.torneno.ix.data.binders.datatype;

import com.torneno.ix.binding.ExtractReferencesContext;
import com.torneno.ix.binding.ReferenceContext;
import com.torneno.ix.binding.UnresolvedException;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.LocalObject;
import com.torneno.suiteapi.common.ObjectTypeMapping;
import com.torneno.suiteapi.process.TypedVariable;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.type.util.DatatypeUtils;

class LocalObjectBinder extends DataTypeValueBinder
{
  @Override
  Object bindInternal(Object value, Datatype datatype, ReferenceContext md, SimpleCustomBinder.BindingMap bm, ServiceContext sc) throws UnresolvedException
  {
    LocalObject lo = (LocalObject) value;
    int loType = lo.getType();
    int typeInt = TypedVariable.getTypeFromObjectTypeMappingType(lo.getType());
    // -1 is the no-mapping result, so the bind fails at once, naming the object type and the outer
    // datatype.
    if (typeInt == -1)
    {
      throw new UnsupportedOperationException("Bind/Find operations are not  supported for the LocalObject type \""
          + ObjectTypeMapping.getTypeName(loType) + "\" (Datatype: " + datatype + ").");
    }
    // The mapped int is widened to a Long so it can key both the binder lookup and the datatype
    // lookup.
    Long loValueDatatypeId = Long.valueOf(typeInt);
    DataTypeValueBinder tb = DatatypeBinderResolver.getDatatypeBinder(loValueDatatypeId);
    Datatype loValueDatatype = DatatypeUtils.getDatatype(loValueDatatypeId, sc);
    // The numeric id takes precedence, and the string id is used only when it is null, so the
    // inner binder may receive either one, or null.
    Object loValue = (lo.getId() != null) ? lo.getId() : lo.getStringId();
    Object o = tb.bind(loValue, loValueDatatype, md, bm, sc);
    
    /* Should only be one of these. This check is for order of precedence */
    if (o instanceof String)
    {
      /* If it's a uuid */
      lo.setStringId((String) o);
      // Clearing the numeric id means readers that check getId first cannot pick up the old value
      // alongside the new string id.
      lo.setId(null);
    } 
    else if (o instanceof Long)
    {
        /* If it's a long id */
        lo.setId((Long) o);
        lo.setStringId(null);
    }
    else
    {
      // Any other result, including null, clears both ids.
      lo.setId(null);
      lo.setStringId(null);
    }

    // The LocalObject passed in is changed in place and returned.
    return lo;
  }
  
  @Override
  void extractReferencesInternal(Object value, Datatype datatype, ReferenceContext md, ExtractReferencesContext ctx)
  {
    LocalObject lo = (LocalObject) value;
    int loType = lo.getType();
    int typeInt = TypedVariable.getTypeFromObjectTypeMappingType(lo.getType());
    if (typeInt == -1)
    {
      throw new UnsupportedOperationException("Unsupported LocalObject type \""
          + ObjectTypeMapping.getTypeName(loType) + "\" (Datatype: " + datatype + ").");
    }
    Long loValueDatatypeId = Long.valueOf(typeInt);
    DataTypeValueBinder tb = DatatypeBinderResolver.getDatatypeBinder(loValueDatatypeId);
    Datatype loValueDatatype = DatatypeUtils.getDatatype(loValueDatatypeId, ctx.getSc());
    Object loValue = (lo.getId() != null) ? lo.getId() : lo.getStringId();
    // Unlike binding, extraction leaves the LocalObject unchanged.
    tb.extractReferences(loValue, loValueDatatype, md, ctx);
  }
}
