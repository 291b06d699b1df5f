/*
 * Translates between platform datatype ids and ix Type values, and turns ix id and uuid maps into
 * typed values or uuid-to-datatype-id maps. A single instance is built when the class loads. It
 * fetches the record-type and UI-container datatypes from a lazily cached TypeService and fills
 * two unmodifiable lookup tables, which the static methods read through INSTANCE.
 * getSystemTypeMapping feeds the inherited getTypeMapping, which the id-based lookups call.
 * Content is handled apart from other types: one ix CONTENT type covers many datatype ids, so
 * content ids and uuids are resolved through the extended content service.
 */
package com.torneno.ix;

import com.torneno.content.ExtendedContentService;
import com.torneno.ix.binding.LocalBindingMap;
import com.torneno.record.domain.RecordType;
import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceContextFactory;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;
import com.torneno.type.AppianTypeLong;
import com.torneno.type.ExtendedDataTypeProvider;
import com.torneno.type.TypeMappingResolver;
import com.torneno.type.config.xsd.TypeJaxbClassResolver;
import com.torneno.type.refs.Ref;
import com.torneno.uicontainer.UiContainer;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import org.apache.log4j.Logger;

public class TypeIxTypeResolver extends TypeMappingResolver<Type<?,?,?>> {
  private static final Logger LOG = Logger.getLogger(TypeIxTypeResolver.class);

  /**
   * Created during class initialisation, so the type service must be reachable the first time this
   * class is touched.
   */
  protected static final TypeIxTypeResolver INSTANCE = new TypeIxTypeResolver();

  private final Datatype recordTypeDt;
  private final Datatype uiContainerDt;
  /**
   * Many-to-one: several datatype ids share one ix type, for example every content kind maps to
   * Type.CONTENT.
   */
  private final Map<Long,Type<?,?,?>> datatypeIdIxTypeMappings;
  /**
   * Reverse direction, holding one datatype id per ix type; how that id is chosen is set in
   * createIxTypeDatatypeIdMappings.
   */
  private final Map<Type<?,?,?>,Long> ixTypeDatatypeIdMappings;

  private static TypeService ts;

  protected TypeIxTypeResolver() {
    recordTypeDt = getTypeService().getTypeByQualifiedName(RecordType.QNAME);
    uiContainerDt = getTypeService().getTypeByQualifiedName(UiContainer.QNAME);
    // Both datatypes must be fetched before this point because the table builders read their ids.
    datatypeIdIxTypeMappings = createDatatypeIdIxTypeMappings();
    ixTypeDatatypeIdMappings = createIxTypeDatatypeIdMappings();
  }

  @Override
  protected Type<?,?,?> getSystemTypeMapping(Long datatypeId, ExtendedDataTypeProvider dtProvider) throws InvalidTypeException {
    // Returns null for an id that is not in the table.
    return datatypeIdIxTypeMappings.get(datatypeId);

  }

  public static Type<?,?,?> getIxType(Long datatypeId) {
    try {
      Type<?,?,?> mapping = INSTANCE.getTypeMapping(datatypeId, getTypeService());
      // A missing mapping becomes an UnsupportedTypeException naming the datatype, while an
      // InvalidTypeException is wrapped in IllegalStateException.
      if (mapping == null) {
        Datatype dt = getTypeService().getType(datatypeId);
        String datatypeName = dt.getName();
        throw new UnsupportedTypeException("No ix type is mapped to the target datatype \"" + datatypeName + "\" (id=" + datatypeId
            + ") or any of its base types");
      }
      return mapping;
    } catch (InvalidTypeException e) {
      throw new IllegalStateException("Could not get ix type", e);
    }
  }

  /**
   * Same lookup as getIxType, but both a missing mapping and an InvalidTypeException give null.
   */
  public static Type<?,?,?> getIxTypeOrNull(Long datatypeId) {
    try {
      Type<?,?,?> mapping = INSTANCE.getTypeMapping(datatypeId, getTypeService());
      return mapping;
    } catch (InvalidTypeException e) {
      return null;
    }
  }

  public static boolean isIxType(Long datatypeId) {
    // Nothing is caught here, so any exception from the lookup reaches the caller.
    Type<?,?,?> mapping = INSTANCE.getTypeMapping(datatypeId, getTypeService());
    return mapping != null;
  }

  @SuppressWarnings("unchecked")
  public static <I,U> Type<?,I,U> getIxType(Ref<I,U> ref) {
    QName qName = TypeJaxbClassResolver.getQName(ref.getClass());
    Datatype dt = getTypeService().getTypeByQualifiedName(qName);
    Long typeId = dt.getId();
    return (Type<?,I,U>) getIxType(typeId);
  }

  private Map<Type<?,?,?>,Long> createIxTypeDatatypeIdMappings() {
    Map<Type<?,?,?>,Long> ixTypeToDatatypeId = new LinkedHashMap<Type<?,?,?>,Long>();
    // Reversing a many-to-one map makes later entries overwrite earlier ones, so each type first
    // gets the last datatype id listed for it; for CONTENT that is QUERY_RULE.
    for (Map.Entry<Long,Type<?,?,?>> e : createDatatypeIdIxTypeMappings().entrySet()) {
      ixTypeToDatatypeId.put(e.getValue(), e.getKey());
    }
    // These three puts pin the chosen ids, so CONTENT resolves to CONTENT_ITEM rather than to
    // whichever content id came last.
    ixTypeToDatatypeId.put(Type.CONTENT, AppianTypeLong.CONTENT_ITEM);
    ixTypeToDatatypeId.put(Type.RECORD_TYPE, recordTypeDt.getId());
    ixTypeToDatatypeId.put(Type.TEMPO_REPORT, AppianTypeLong.TEMPO_REPORT);
    return Collections.unmodifiableMap(ixTypeToDatatypeId);
  }

  private Map<Long,Type<?,?,?>> createDatatypeIdIxTypeMappings() {
    // Insertion order matters, because the reverse table keeps the last id listed for each type.
    Map<Long,Type<?,?,?>> m = new LinkedHashMap<Long,Type<?,?,?>>();
    m.put(AppianTypeLong.CONTENT_ITEM, Type.CONTENT);
    m.put(AppianTypeLong.COMMUNITY, Type.CONTENT);
    m.put(AppianTypeLong.KNOWLEDGE_CENTER, Type.CONTENT);
    m.put(AppianTypeLong.FOLDER, Type.CONTENT);
    m.put(AppianTypeLong.DOCUMENT, Type.CONTENT);
    m.put(AppianTypeLong.GROUP, Type.GROUP);
    m.put(AppianTypeLong.GROUP_TYPE, Type.GROUP_TYPE);
    m.put(AppianTypeLong.USERNAME, Type.USER);
    m.put(AppianTypeLong.FORUM, Type.FORUM);
    m.put(AppianTypeLong.PAGE, Type.PORTAL_PAGE);
    m.put(AppianTypeLong.PORTLET, Type.PORTLET);
    m.put(AppianTypeLong.PROCESS_MODEL, Type.PROCESS_MODEL);
    m.put(AppianTypeLong.PROCESS_MODEL_FOLDER, Type.PROCESS_MODEL_FOLDER);
    m.put(AppianTypeLong.DATATYPE, Type.DATATYPE);
    m.put(AppianTypeLong.DATA_STORE, Type.DATA_STORE);
    m.put(AppianTypeLong.APPLICATION, Type.APPLICATION);
    m.put(AppianTypeLong.TEMPO_FEED, Type.TEMPO_FEED);
    m.put(AppianTypeLong.RECORD_TYPE_ID, Type.RECORD_TYPE);
    // The looked-up record type datatype maps to RECORD_TYPE as well, alongside the fixed
    // constant.
    m.put(recordTypeDt.getId(), Type.RECORD_TYPE);
    m.put(AppianTypeLong.CONTENT_CUSTOM, Type.CONTENT);
    m.put(AppianTypeLong.CONTENT_COMMUNITY, Type.CONTENT);
    m.put(AppianTypeLong.CONTENT_KNOWLEDGE_CENTER, Type.CONTENT);
    m.put(AppianTypeLong.CONTENT_FOLDER, Type.CONTENT);
    m.put(AppianTypeLong.CONTENT_DOCUMENT, Type.CONTENT);
    m.put(AppianTypeLong.CONTENT_CONSTANT, Type.CONTENT);
    m.put(AppianTypeLong.CONTENT_FREEFORM_RULE, Type.CONTENT);
    m.put(AppianTypeLong.QUERY_RULE, Type.CONTENT);
    // The UI container datatype shares TEMPO_REPORT with the fixed tempo report id.
    m.put(uiContainerDt.getId(), Type.TEMPO_REPORT);
    m.put(AppianTypeLong.TASK_REPORT, Type.TASK_REPORT);
    m.put(AppianTypeLong.TEMPO_REPORT, Type.TEMPO_REPORT);
    m.put(AppianTypeLong.WEB_API, Type.WEB_API);
    m.put(AppianTypeLong.SITE, Type.SITE);
    m.put(AppianTypeLong.ADMINISTERED_PROPERTY, Type.ADMINISTERED_PROPERTY);
    m.put(AppianTypeLong.EXTERNAL_SYSTEM_ID, Type.THIRD_PARTY_CREDENTIALS);
    m.put(AppianTypeLong.DATA_SOURCE, Type.DATA_SOURCE);
    

    return Collections.unmodifiableMap(m);
  }

  private static TypeService getTypeService() {
    // The first call fetches the service with the administrator context, and later calls reuse the
    // stored one.
    if (ts == null) {
      ts = ServiceLocator.getTypeService(ServiceLocator.getAdministratorServiceContext());
    }
    return ts;
  }

  /**
   * @param ixType - the type for which to convert
   * @return the id of the datatype associated with the ix type or null if one could not be resolved
   */
  public static Long getTypeFromIxType(Type<?,?,?> ixType) {
    if (ixType == null) {
      throw new NullPointerException("Parameter [ixType] can't be null");
    }
    // Returns null for a type with no entry in the reverse table.
    return INSTANCE.ixTypeDatatypeIdMappings.get(ixType);
  }

  /**
   * Every non-content id is paired with its type's single reverse-table datatype id. Content ids
   * instead get their own datatype id from the content service, and ids it cannot resolve are left
   * out; equal typed values collapse in the set.
   */
  public static Set<TypedValue> toTypedValueIds(LocalIdMap lim) {
    Set<TypedValue> result = new LinkedHashSet<TypedValue>();

    // put basic cases in typed value map
    for (Type<?,?,?> type : Type.ALL_TYPES) {
      // don't handle Content until you learn the datatype Id
      if (type == Type.CONTENT) {
        continue;
      }

      Long dtId = INSTANCE.ixTypeDatatypeIdMappings.get(type);
      for (Object id : lim.get(type)) {
        TypedValue tv = new TypedValue(dtId, id);
        result.add(tv);
      }
    }

    // put Content cases in typed value map
    Set<Long> contentIds = lim.get(Type.CONTENT);
    // Null ids are dropped before the service call, without changing the caller's set.
    Map<Long,Long> contentIdToDtId = getValidContentDatatypeIds(contentIds);
    if (!contentIdToDtId.isEmpty()) {
      for (Long contentId : contentIdToDtId.keySet()) {
        Long dtId = contentIdToDtId.get(contentId);
        TypedValue tv = new TypedValue(dtId, contentId);
        result.add(tv);
      }
    }

    return result;
  }

  /**
   * Each typed value is mapped back to its ix type, so content datatype ids return to CONTENT, and
   * the uuid is read from that type's binding; it is null where no binding exists.
   */
  public static Map<TypedValue,Object> toTypedValueIdUuidMap(LocalBindingMap lbm) {
    Map<TypedValue,Object> result = new LinkedHashMap<TypedValue,Object>();
    Set<TypedValue> tvs = toTypedValueIds(lbm.getLocalIdMap());
    for (TypedValue tv : tvs) {
      Type<?,?,?> type = getIxType(tv.getInstanceType());
      Object id = tv.getValue();
      Object uuid = lbm.get(type).get(id);
      result.put(tv, uuid);
    }
    return result;
  }

  /**
   * Non-content uuids map to their type's reverse-table id. Content uuids are first resolved to
   * ids and written into the given binding map, which changes it, and then toUuidTypeIdMap(lbm)
   * supplies their specific datatype ids.
   */
  public static Map<String,Long> toUuidTypeIdMap(LocalBindingMap lbm, GlobalIdMap gim) {
    Map<String,Long> result = Maps.newHashMapWithExpectedSize(gim.size());

    for (Type<?,?,?> type : Type.ALL_TYPES) {
      // Content uuids are resolved to ids below
      if (type == Type.CONTENT) {
        continue;
      }

      Long typeId = INSTANCE.ixTypeDatatypeIdMappings.get(type);
      for (Object uuid : gim.get(type)) {
        result.put(uuid.toString(), typeId);
      }
    }

    Set<String> contentUuidSet = gim.get(Type.CONTENT);
    if (!contentUuidSet.isEmpty()) {
      ExtendedContentService cs = getAdminEcs();
      String[] contentUuidArray = contentUuidSet.toArray(new String[contentUuidSet.size()]);
      // The returned array is read in the same order as the uuids, and a null entry means the uuid
      // was not resolved.
      Long[] contentIdArray = cs.getIdsByUuid(contentUuidArray);

      Map<Long,Object> contentMap = lbm.get(Type.CONTENT);

      for (int i = 0; i < contentUuidArray.length; i++) {
        Long contentId = contentIdArray[i];
        if (contentId != null) {
          contentMap.put(contentId, contentUuidArray[i]);
        }
      }
    }
    
    // Must run after the content bindings are added; entries with the same uuid string replace the
    // earlier ones.
    result.putAll(toUuidTypeIdMap(lbm));
    return result;
  }

  public static Map<String,Long> toUuidTypeIdMap(LocalBindingMap lbm) {
    Map<String,Long> result = new LinkedHashMap<String,Long>();
    Set<TypedValue> tvs = toTypedValueIds(lbm.getLocalIdMap());
    for (TypedValue tv : tvs) {
      Type<?,?,?> type = getIxType(tv.getInstanceType());
      Object id = tv.getValue();
      Object uuidObj = lbm.get(type).get(id);
      // A missing uuid is logged and left out, so the result can be smaller than the typed-value
      // set.
      if (uuidObj != null) {
        result.put(uuidObj.toString(), tv.getInstanceType());
      } else {
        LOG.warn("Null uuid encountered when mapping uuids to type ids. Type: " + type + ". " + "Id: " + id + ".");
      }
    }
    return result;
  }

  public static Map<String,Long> toUuidTypeIdMap(GlobalIdMap gim) {
    // Starts from a fresh binding map, so no caller bindings are changed.
    return toUuidTypeIdMap(new LocalBindingMap(), gim);
  }

  private static Map<Long,Long> getValidContentDatatypeIds(Set<Long> contentIds) {
    // Remove null from a copy so the given set is left unchanged
    if (contentIds.contains(null)) {
      contentIds = Sets.newLinkedHashSet(contentIds);
      contentIds.remove(null);
    }

    if (contentIds.isEmpty()) {
      return Collections.emptyMap();
    }

    Long[] contentIdsArr = contentIds.toArray(new Long[contentIds.size()]);
    ExtendedContentService cs = getAdminEcs();
    Long[] dtIds = cs.getDatatypeIdsSafe(contentIdsArr);

    Map<Long,Long> m = Maps.newLinkedHashMap();
    for (int i = 0; i < contentIdsArr.length; i++) {
      // dtIds is read as parallel to contentIdsArr, so index i pairs each id with its datatype.
      if (dtIds[i] != null) { // skip content ids without a resolved datatype
        m.put(contentIdsArr[i], dtIds[i]);
      }
    }

    return m;
  }

  private static ExtendedContentService getAdminEcs() {
    ServiceContext adminSc = ServiceContextFactory.getAdministratorServiceContext();
    // Looked up by service name under the administrator context on every call.
    ExtendedContentService cs = (ExtendedContentService) ServiceLocator.getService(adminSc, "extended-content-service");
    return cs;
  }
}
