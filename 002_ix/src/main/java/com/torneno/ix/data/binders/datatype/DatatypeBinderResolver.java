/*
 * Maps datatype ids to the DataTypeValueBinder for values of that type, reached through the static
 * getDatatypeBinder on one shared instance. System mappings are built once, when the instance is
 * constructed, and stay fixed afterwards. The record type's application mapping is built on first
 * request, because it needs the record type id. Both lookups are answered through the parent
 * TypeMappingResolver, and an id that resolves to nothing falls back to the shared NO_BINDER
 * instance.
 */
package com.torneno.ix.data.binders.datatype;

import com.torneno.core.expr.portable.Type;
import com.torneno.record.domain.RecordTypeManager;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;
import com.torneno.type.AppianTypeLong;
import com.torneno.type.ExtendedDataTypeProvider;
import com.torneno.type.TypeMappingResolver;
import com.torneno.type.cdt.RuleTestAssertions;
import com.torneno.type.cdt.RuleTestConfig;
import com.torneno.type.cdt.RuleTestExpectedOutput;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DatatypeBinderResolver extends TypeMappingResolver<DataTypeValueBinder> {

  /**
   * Declared before INSTANCE because constructing INSTANCE builds the system map, which stores
   * NO_BINDER, and static fields initialize in textual order.
   */
  private static final DataTypeValueBinder NO_BINDER = new NoBinder();
  protected static final DatatypeBinderResolver INSTANCE = new DatatypeBinderResolver();

  private final Map<Long, DataTypeValueBinder> systemDatatypeBinderMappings = createDatatypeBinderMappings();
  private Map<Long, DataTypeValueBinder> applicationDatatypeBinderMappings = null;

  protected DatatypeBinderResolver() {
  }

  /**
   * Gets a Binder for that datatypeId. Falls back to a binder that does nothing when no binder is mapped.
   *
   * @return Binder for the provided datatypeId
   */
  public static DataTypeValueBinder getDatatypeBinder(Long datatypeId) {
    DataTypeValueBinder mapping = null;
    try {
      // An InvalidTypeException from the lookup is rethrown as an IllegalStateException naming the
      // type id, so callers never see the checked exception.
      mapping = (DataTypeValueBinder) INSTANCE.getTypeMapping(datatypeId, getTypeService());
    } catch (InvalidTypeException e) {
      throw new IllegalStateException("Could not retrieve a " + DataTypeValueBinder.class.getSimpleName() + " for type " + datatypeId, e);
    }

    return (mapping == null) ? NO_BINDER : mapping;
  }

  private Map<Long, DataTypeValueBinder> getApplicationDatatypeBinderMappings() {
    // Built once and then reused; the map is unmodifiable, so the cached value can be handed out
    // without copying.
    if (null == applicationDatatypeBinderMappings) {
      Map<Long, DataTypeValueBinder> m = new HashMap<Long, DataTypeValueBinder>();

      //Record
      Long recordTypeId = recordTypeManager.getRecordTypeId();
      m.put(recordTypeId, new RecordTypeBinder(getTypeService()));

      applicationDatatypeBinderMappings = Collections.unmodifiableMap(m);
    }
    return applicationDatatypeBinderMappings;
  }

  @Override
  protected DataTypeValueBinder getApplicationTypeMapping(Long datatypeId, ExtendedDataTypeProvider dtProvider) throws InvalidTypeException {
    return getApplicationDatatypeBinderMappings().get(datatypeId);
  }

  @Override
  protected DataTypeValueBinder getSystemTypeMapping(Long datatypeId, ExtendedDataTypeProvider dtProvider) throws InvalidTypeException {
    return systemDatatypeBinderMappings.get(datatypeId);
  }

  /**
   * Places all pre-wired binders into a map for easy lookup
   */
  private Map<Long, DataTypeValueBinder> createDatatypeBinderMappings() {
    Map<Long, DataTypeValueBinder> m = new HashMap<Long, DataTypeValueBinder>();
    TypeService typeService = getTypeService();

    // These three instances are shared: typeBinder and expressionBinder serve both their own type
    // ids and the rule test binders built below, and tvBinder is passed to all three rule test
    // binders.
    TypedValueBinder tvBinder = new TypedValueBinder<>();
    DataTypeBinder typeBinder = new DataTypeBinder();
    ExpressionDatatypeBinder expressionBinder = new ExpressionDatatypeBinder();

    //Default
    DataTypeValueBinder defaultBinder = new DefaultDatatypeBinder();
    m.put(AppianTypeLong.INTEGER_KEY, defaultBinder);
    m.put(AppianTypeLong.STRING_KEY, defaultBinder);
    // Must come after the STRING_KEY put, because m.get returns the default binder here so
    // usernames bind like strings; if moved earlier, it would store null.
    m.put(AppianTypeLong.USERNAME, m.get(AppianTypeLong.STRING_KEY));
    m.put(AppianTypeLong.LIST_OF_INTEGER_KEY, new IntegerKeyListBinder());
    // For binding list types, use ListBinder
    m.put(AppianTypeLong.LIST, new ListBinder());
    m.put(AppianTypeLong.VARIANT, new VariantBinder());
    m.put(AppianTypeLong.RECORD, new RecordBinder());
    DataTypeValueBinder beanBinder = new AcpBeanArrayBinder();
    m.put(AppianTypeLong.BEAN, beanBinder);
    // A single AcpBeanArrayBinder serves both the single and the list bean types.
    m.put(AppianTypeLong.LIST_OF_BEAN, beanBinder);
    m.put(AppianTypeLong.EXPRESSION, expressionBinder);

    // User, Document, Email
    DataTypeValueBinder loBinder = new LocalObjectBinder();
    m.put(AppianTypeLong.USER_OR_GROUP, loBinder);
    m.put(AppianTypeLong.DOCUMENT_OR_FOLDER, loBinder);
    m.put(AppianTypeLong.EMAIL_RECIPIENT, loBinder);
    m.put(AppianTypeLong.EMAIL_ADDRESS, NO_BINDER);

    // Events
    m.put(AppianTypeLong.EVENT, new EventBinder());

    // Data Store Entity
    m.put(AppianTypeLong.DATA_STORE_ENTITY, new DataStoreEntityBinder());

    // DATATYPE
    m.put(AppianTypeLong.DATATYPE, typeBinder);

    // IdReference
    m.put(AppianTypeLong.ID_REFERENCE, NO_BINDER);

    // DesignerTestCase
    m.put(Type.getType(RuleTestConfig.QNAME).getTypeId(), new TestDataBinder(typeService, tvBinder));
    m.put(Type.getType(RuleTestAssertions.QNAME).getTypeId(),
        new RuleTestAssertionsBinder(typeService, tvBinder, expressionBinder));
    m.put(Type.getType(RuleTestExpectedOutput.QNAME).getTypeId(),
        new RuleTestExpectedOutputBinder(typeService, tvBinder, typeBinder));

    // Initialization complete
    return Collections.unmodifiableMap(m);
  }

  /**
   * Read only when the application map is first built, not while INSTANCE is constructed, so it is
   * already set by then even though it is declared after INSTANCE.
   */
  private static RecordTypeManager recordTypeManager = RecordTypeManager.getInstance();

  // The type service is looked up lazily on first use
  private static TypeService ts;

  private static TypeService getTypeService() {
    // ts has no initializer, so the value assigned while INSTANCE builds its system map is kept
    // when static initialization later reaches the ts declaration.
    if (ts == null) {
      ts = ServiceLocator.getTypeService(ServiceLocator.getAdministratorServiceContext());
    }
    return ts;
  }

}
