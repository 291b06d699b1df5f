package com.torneno.ix.data.binders.datatype;

import com.torneno.suiteapi.type.exceptions.InvalidTypeException;
import com.torneno.type.AppianTypeLong;
import com.torneno.type.TypeMappingResolver;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * This class is part of the mapping mechanism that allows for type-specific
 * binding of references, without having to switch on the type to
 * determine what mechanism to use to bind references properly across systems.
 *
 * If a type needs a DataTypeValueBinder, map the binder to the given type id here.
 *
 */
public class DatatypeBinderResolver extends TypeMappingResolver<DataTypeValueBinder> {
  private static final DataTypeValueBinder NO_BINDER = new NoBinder();

  protected static DatatypeBinderResolver INSTANCE = new DatatypeBinderResolver();

  private final Map<Long, DataTypeValueBinder> datatypeBinderMappings = createDatatypeBinderMappings();

  protected DatatypeBinderResolver() {}

  public static DataTypeValueBinder getDatatypeBinder(Long datatypeId) {
    DataTypeValueBinder mapping = null;
    try {
      mapping = INSTANCE.getTypeMapping(datatypeId);
    } catch (InvalidTypeException e) {
      throw new IllegalStateException("Could not retrieve a " + DataTypeValueBinder.class.getSimpleName() + " for type " + datatypeId, e);
    }
    return (mapping == null) ? NO_BINDER : mapping;
  }

  @Override
  protected DataTypeValueBinder getSystemTypeMapping(Long datatypeId) throws InvalidTypeException {
    return datatypeBinderMappings.get(datatypeId);
  }

  private Map<Long, DataTypeValueBinder> createDatatypeBinderMappings() {
    Map<Long, DataTypeValueBinder> m = new HashMap<Long, DataTypeValueBinder>();
    DataTypeValueBinder defaultBinder = new DefaultDatatypeBinder();
    m.put(AppianTypeLong.INTEGER_KEY, defaultBinder);
    m.put(AppianTypeLong.STRING_KEY, defaultBinder);
    m.put(AppianTypeLong.USERNAME, m.get(AppianTypeLong.STRING_KEY)); //Username should behave like string
    m.put(AppianTypeLong.LIST_OF_INTEGER_KEY, new IntegerKeyListBinder());
    m.put(AppianTypeLong.LIST, new ListBinder());
    m.put(AppianTypeLong.VARIANT, new VariantBinder());
    m.put(AppianTypeLong.RECORD, new RecordBinder());

    DataTypeValueBinder beanBinder = new AcpBeanArrayBinder();
    m.put(AppianTypeLong.BEAN, beanBinder);
    m.put(AppianTypeLong.LIST_OF_BEAN, beanBinder);

    DataTypeValueBinder loBinder = new LocalObjectBinder();
    m.put(AppianTypeLong.USER_OR_GROUP, loBinder);
    m.put(AppianTypeLong.DOCUMENT_OR_FOLDER, loBinder);

    m.put(AppianTypeLong.EMAIL_RECIPIENT, loBinder);
    m.put(AppianTypeLong.EMAIL_ADDRESS, NO_BINDER); //Implicit in the recipient, no need to handle it separately.


    m.put(AppianTypeLong.EVENT, new EventBinder());

    m.put(AppianTypeLong.DATA_STORE_ENTITY, new DataStoreEntityBinder()); // Support binding references to data store entities
    m.put(AppianTypeLong.DATATYPE, new DataTypeBinder()); // Support binding references to data types

    return Collections.unmodifiableMap(m);
  }
}
