package com.torneno.ix.data.binders.datatype;

import com.torneno.ix.Operation;
import com.torneno.ix.binding.ExtractReferencesContext;
import com.torneno.ix.binding.ReferenceContext;
import com.torneno.ix.binding.UnresolvedException;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.type.ExtendedDataTypeProvider;
import com.torneno.type.TypeClassResolver;
import com.torneno.type.util.DatatypeUtils;

import java.lang.reflect.Array;

/**
 * Base class that handles both import and export binding for list values by binding each item.
 */
class ListBinder extends DataTypeValueBinder {

  @Override
  Object bindInternal(Object value, Datatype datatype, ReferenceContext md, SimpleCustomBinder.BindingMap bm, ServiceContext sc) throws UnresolvedException {
    Long itemsDatatypeId = datatype.getTypeof();
    DataTypeValueBinder itemsTb = DatatypeBinderResolver.getDatatypeBinder(itemsDatatypeId);

    final Object[] sourceIds = (Object[]) value;

    TypeService ts = ServiceLocator.getTypeService(sc);

    //Export and import can use different Java classes for the items
    Class<?> targetComponentType = bm.getOperation() == Operation.EXPORT ? getExportTypeClass(itemsDatatypeId, ts): getImportTypeClass(itemsDatatypeId, ts);
    Object[] targetIds = (Object[]) Array.newInstance(targetComponentType, Array.getLength(value));

    Datatype itemsDatatype = DatatypeUtils.getDatatype(itemsDatatypeId, sc);
    for (int i = 0; i < sourceIds.length; i++) {
      targetIds[i] = itemsTb.bind(sourceIds[i], itemsDatatype, md, bm, sc);
    }
    return targetIds;
  }


  @Override
  void extractReferencesInternal(Object value, Datatype datatype, ReferenceContext md, ExtractReferencesContext ctx) {
    Long itemsDatatypeId = datatype.getTypeof();
    DataTypeValueBinder itemsTb = DatatypeBinderResolver.getDatatypeBinder(itemsDatatypeId);
    final Object[] sourceIds = (Object[]) value;
    Datatype itemsDatatype = DatatypeUtils.getDatatype(itemsDatatypeId, ctx.getSc());
    for (Object sourceId : sourceIds) {
      itemsTb.extractReferences(sourceId, itemsDatatype, md, ctx);
    }
  }

  /**
   * Get the Java class used for the items on export.
   * 
   * @param datatypeId - Id to be transformed to its Java class
   * @param dtProvider - Service to get datatypes
   * @return the type Class of the given Id
   */
  Class<?> getExportTypeClass(Long datatypeId, ExtendedDataTypeProvider dtProvider){
    return TypeClassResolver.getTypeClass(datatypeId, dtProvider);
  }
  
  /**
   * Get the Java class used for the items on import.
   * 
   * @param datatypeId - Id to be transformed to its Java class
   * @param dtProvider - Service to get datatypes
   * @return the type Class of the given Id
   */
  Class<?> getImportTypeClass(Long datatypeId, ExtendedDataTypeProvider dtProvider){
    return TypeClassResolver.getTypeClass(datatypeId, dtProvider);
  }

}
