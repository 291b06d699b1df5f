/*
 * Translates between platform datatype ids and the ix Type constants in both directions, using two
 * fixed tables built when the single shared instance is constructed. The forward table feeds the
 * inherited getTypeMapping through getSystemTypeMapping, and getIxType turns a miss into an
 * UnsupportedTypeException that names the datatype. The reverse table is the forward one inverted,
 * with CONTENT pinned, and it serves getTypeFromIxType.
 */
package com.torneno.ix;

import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;
import com.torneno.type.AppianTypeLong;
import com.torneno.type.TypeMappingResolver;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections.MapUtils;

public class TypeIxTypeResolver extends TypeMappingResolver<Type<?,?,?>> {

  /**
   * The shared instance that both static methods use; constructing it fills the two tables.
   */
  protected static TypeIxTypeResolver INSTANCE = new TypeIxTypeResolver();

  protected TypeIxTypeResolver() {}
  
  /**
   * A plain table lookup that gives null for any id not listed in createDatatypeIdIxTypeMappings,
   * and nothing here throws.
   */
  @Override
  protected Type<?, ?, ?> getSystemTypeMapping(Long datatypeId) throws InvalidTypeException {
    return datatypeIdIxTypeMappings.get(datatypeId);
  }
  
  /**
   * A null mapping means there is no ix type, and the datatype service is then asked for the name
   * only to word the error. Any InvalidTypeException, from the lookup or from the name fetch,
   * becomes an IllegalStateException. UnsupportedTypeException is unchecked and passes through the
   * catch untouched.
   */
  public static Type<?,?,?> getIxType(Long datatypeId) {
    try {
      Type<?,?,?> mapping = INSTANCE.getTypeMapping(datatypeId);
      if(mapping != null) {
        return mapping;
      }
      Datatype dt = INSTANCE.getTypeService().getType(datatypeId);
      String datatypeName = dt.getName();
      throw new UnsupportedTypeException( "No ix type is mapped to the target datatype \"" + datatypeName +
        "\" (id=" + datatypeId + ") or any of its base types");
    }
    catch ( InvalidTypeException e ) {
      throw new IllegalStateException( "Could not get ix type", e );
    }
  }
  
  /**
   * All 13 constants appear as values in the forward table, and every constant except CONTENT
   * appears once, so each reverse lookup has one answer; for example Type.USER gives
   * AppianTypeLong.USERNAME.
   */
  public static Long getTypeFromIxType(Type<?,?,?> ixType) {
    if (ixType == null) {
      throw new NullPointerException("Parameter [ixType] can't be null");
    }
    return INSTANCE.ixTypeDatatypeIdMappings.get(ixType);
  }

  private Map<Type<?,?,?>, Long> createIxTypeDatatypeIdMappings() {
    // Builds a second forward table rather than reading the field. The inverted result is copied
    // into a HashMap so that the CONTENT entry below can be written.
    @SuppressWarnings("unchecked")
    Map<Type<?,?,?>, Long> ixTypeToDatatypeId = new HashMap<Type<?,?,?>, Long>( MapUtils.invertMap( createDatatypeIdIxTypeMappings() ) );
    // Several datatypes map to CONTENT; pin its reverse mapping to the content item type
    ixTypeToDatatypeId.put( Type.CONTENT, AppianTypeLong.CONTENT_ITEM );
    
    return Collections.unmodifiableMap(ixTypeToDatatypeId);
  }

  private Map<Long, Type<?, ?, ?>> createDatatypeIdIxTypeMappings() {
    Map<Long, Type<?,?,?>> m = new HashMap<Long, Type<?,?,?>>();
    m.put( AppianTypeLong.CONTENT_ITEM, Type.CONTENT );
    m.put( AppianTypeLong.COMMUNITY, Type.CONTENT );
    m.put( AppianTypeLong.KNOWLEDGE_CENTER, Type.CONTENT );
    m.put( AppianTypeLong.FOLDER, Type.CONTENT );
    m.put( AppianTypeLong.DOCUMENT, Type.CONTENT );
    m.put( AppianTypeLong.GROUP, Type.GROUP );
    m.put( AppianTypeLong.GROUP_TYPE, Type.GROUP_TYPE );
    m.put( AppianTypeLong.USERNAME, Type.USER );
    m.put( AppianTypeLong.FORUM, Type.FORUM );
    m.put( AppianTypeLong.PAGE, Type.PORTAL_PAGE );
    m.put( AppianTypeLong.PORTLET, Type.PORTLET );
    m.put( AppianTypeLong.PROCESS_MODEL, Type.PROCESS_MODEL );
    m.put( AppianTypeLong.PROCESS_MODEL_FOLDER, Type.PROCESS_MODEL_FOLDER );
    m.put( AppianTypeLong.DATATYPE, Type.DATATYPE );
    m.put( AppianTypeLong.DATA_STORE, Type.DATA_STORE );
    m.put( AppianTypeLong.APPLICATION, Type.APPLICATION );
    m.put( AppianTypeLong.TEMPO_FEED, Type.TEMPO_FEED );
    m.put( AppianTypeLong.CONTENT_CUSTOM, Type.CONTENT );
    m.put( AppianTypeLong.CONTENT_COMMUNITY, Type.CONTENT );
    m.put( AppianTypeLong.CONTENT_KNOWLEDGE_CENTER, Type.CONTENT );
    m.put( AppianTypeLong.CONTENT_FOLDER, Type.CONTENT );
    m.put( AppianTypeLong.CONTENT_DOCUMENT, Type.CONTENT );
    m.put( AppianTypeLong.CONTENT_CONSTANT, Type.CONTENT );
    m.put( AppianTypeLong.CONTENT_FREEFORM_RULE, Type.CONTENT );
    m.put( AppianTypeLong.QUERY_RULE, Type.CONTENT );
    return Collections.unmodifiableMap(m);
  }
  
  /**
   * Both tables are filled while INSTANCE is constructed, before any static method can reach them.
   */
  private final Map<Long, Type<?,?,?>> datatypeIdIxTypeMappings = createDatatypeIdIxTypeMappings();
  
  private final Map<Type<?,?,?>, Long> ixTypeDatatypeIdMappings = createIxTypeDatatypeIdMappings();
  
}
