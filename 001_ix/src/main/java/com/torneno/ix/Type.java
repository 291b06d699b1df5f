/*
 * Registers the fixed set of object kinds the ix code can move, each tying a string key to a haul
 * class and to the Java classes of its id and uuid. Each constant's constructor adds the constant
 * to three static registries. Those registries then answer lookups by key, by a haul object's
 * class, or by iteration in declaration order. The constructor is private and only the constants
 * below call it, so the registries are filled entirely during class initialization. Callers read
 * them afterwards through the get methods and the read-only views.
 */
package com.torneno.ix;

import com.torneno.ix.data.ApplicationHaul;
import com.torneno.ix.data.ContentHaul;
import com.torneno.ix.data.DataStoreHaul;
import com.torneno.ix.data.DatatypeHaul;
import com.torneno.ix.data.ForumHaul;
import com.torneno.ix.data.GroupHaul;
import com.torneno.ix.data.GroupTypeHaul;
import com.torneno.ix.data.PageHaul;
import com.torneno.ix.data.PortletHaul;
import com.torneno.ix.data.ProcessModelFolderHaul;
import com.torneno.ix.data.ProcessModelHaul;
import com.torneno.ix.data.TempoFeedHaul;
import com.torneno.ix.data.UserHaul;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

public class Type<H extends Haul<I,U>, I, U> {
  /**
   * Maps each haul class to its Type and is filled by registerType. It must stay declared above
   * the constants, because static fields initialize in textual order and the constructors write
   * into it.
   */
  private static final Map<Class<? extends Haul<?,?>>,Type<?,?,?>> haulClasses = new HashMap<Class<? extends Haul<?,?>>,Type<?,?,?>>(); 
  /**
   * A read-only live view of the map's key set, so it reflects every registration, including those
   * made after this line runs.
   */
  public static final Set<Class<? extends Haul<?,?>>> HAUL_CLASSES = Collections.unmodifiableSet(haulClasses.keySet());

  /**
   * Maps a key string to its Type and backs get(String); the same declaration-order rule applies
   * as for the haul class map.
   */
  private static final Map<String,Type<?,?,?>> keyToType = new HashMap<String,Type<?,?,?>>();
  
  /**
   * A LinkedHashSet keeps construction order, so ALL_TYPES iterates from DATATYPE through
   * TEMPO_FEED in the order declared below. Type keeps Object identity equality, so each constant
   * is one entry.
   */
  private static final Set<Type<?,?,?>> types = new LinkedHashSet<Type<?,?,?>>();
  public static final Set<Type<?,?,?>> ALL_TYPES = Collections.unmodifiableSet(types);

  /**
   * Returns null for a key no constant uses; for example get("dataStore") gives DATA_STORE, but
   * get("DataStore") gives null because HashMap lookup is case sensitive.
   */
  public static Type<?,?,?> get(String key) {
    return keyToType.get(key);
  }
  
  /**
   * Looks up by the haul's exact runtime class, so an instance of a subclass of a registered haul
   * class yields null, and a null haul throws NullPointerException from getClass. The unchecked
   * cast holds for registered classes because each entry pairs a haul class with the Type built
   * for it.
   */
  public static <H extends Haul<I,U>, I, U> Type<H,I,U> get(H haul) {
    @SuppressWarnings("unchecked")
      final
      Type<H, I, U> type = (Type<H, I, U>)haulClasses.get(haul.getClass());
    return type;
  }
  
  public static final String DATATYPE_KEY = "datatype";
  public static final String DATA_STORE_KEY = "dataStore";
  public static final String CONTENT_KEY = "content";
  public static final String GROUP_KEY = "group";
  public static final String GROUP_TYPE_KEY = "groupType";
  public static final String FORUM_KEY = "forum";
  public static final String USER_KEY = "user";
  public static final String PROCESS_MODEL_FOLDER_KEY = "processModelFolder";
  public static final String PROCESS_MODEL_KEY = "processModel";
  public static final String PORTLET_KEY = "portlet";
  public static final String PAGE_KEY = "page";
  public static final String APPLICATION_KEY = "application";
  public static final String TEMPO_FEED_KEY = "tempoFeed";

  /**
   * Only USER uses String ids and only DATATYPE uses QName uuids; every other constant uses Long
   * ids and String uuids. The order of these lines sets the iteration order of ALL_TYPES.
   */
  public static final Type<DatatypeHaul, Long, QName> DATATYPE = new Type<DatatypeHaul, Long, QName>(DATATYPE_KEY, DatatypeHaul.class, Long.class, QName.class);
  public static final Type<DataStoreHaul, Long, String> DATA_STORE = new Type<DataStoreHaul, Long, String>(DATA_STORE_KEY, DataStoreHaul.class, Long.class, String.class);
  public static final Type<UserHaul, String, String> USER = new Type<UserHaul, String, String>(USER_KEY, UserHaul.class, String.class, String.class);
  public static final Type<GroupTypeHaul, Long, String> GROUP_TYPE = new Type<GroupTypeHaul, Long, String>(GROUP_TYPE_KEY, GroupTypeHaul.class, Long.class, String.class);
  public static final Type<GroupHaul, Long, String> GROUP = new Type<GroupHaul, Long, String>(GROUP_KEY, GroupHaul.class, Long.class, String.class);
  public static final Type<ContentHaul, Long, String> CONTENT = new Type<ContentHaul, Long, String>(CONTENT_KEY, ContentHaul.class, Long.class, String.class);
  public static final Type<ForumHaul, Long, String> FORUM = new Type<ForumHaul, Long, String>(FORUM_KEY, ForumHaul.class, Long.class, String.class);
  public static final Type<ProcessModelFolderHaul, Long, String> PROCESS_MODEL_FOLDER = new Type<ProcessModelFolderHaul, Long, String>(PROCESS_MODEL_FOLDER_KEY, ProcessModelFolderHaul.class, Long.class, String.class);
  public static final Type<ProcessModelHaul, Long, String> PROCESS_MODEL = new Type<ProcessModelHaul, Long, String>(PROCESS_MODEL_KEY, ProcessModelHaul.class, Long.class, String.class);
  public static final Type<PortletHaul, Long, String> PORTLET = new Type<PortletHaul, Long, String>(PORTLET_KEY, PortletHaul.class, Long.class, String.class);
  public static final Type<PageHaul, Long, String> PORTAL_PAGE = new Type<PageHaul, Long, String>(PAGE_KEY, PageHaul.class, Long.class, String.class);
  public static final Type<ApplicationHaul, Long, String> APPLICATION = new Type<ApplicationHaul, Long, String>(APPLICATION_KEY, ApplicationHaul.class, Long.class, String.class);
  public static final Type<TempoFeedHaul, Long, String> TEMPO_FEED = new Type<TempoFeedHaul, Long, String>(TEMPO_FEED_KEY, TempoFeedHaul.class, Long.class, String.class);
  
  private final String key;
  private final Class<H> haulClass;
  private final Class<I> idClass;
  private final Class<U> uuidClass;

  private Type(String key, Class<H> haulClass, Class<I> idClass, Class<U> uuidClass) {
    this.key = key;
    this.haulClass = haulClass;
    this.idClass = idClass;
    this.uuidClass = uuidClass;
    registerType();
  }
  
  /**
   * If two constants shared a key or a haul class, the later put would replace the earlier in that
   * map, while both would stay in the set.
   */
  private void registerType() {
    haulClasses.put(haulClass, this);
    types.add(this);
    keyToType.put(key, this);
  }
  
  public String getKey()          { return key; }
  public Class<H> getHaulClass()  { return haulClass; }
  public Class<I> getIdClass()    { return idClass; }
  public Class<U> getUuidClass()  { return uuidClass; }
  
  /**
   * Builds a fresh haul through the class's accessible no-argument constructor. The two checked
   * reflection failures are rethrown as the matching linkage errors, so the method declares no
   * checked exceptions.
   */
  public H getHaulInstance() {
    try {
      H haul = haulClass.newInstance();
      return haul;
    } catch (InstantiationException e) {
      throw new InstantiationError();
    } catch (IllegalAccessException e) {
      throw new IllegalAccessError();
    }
  }

  /**
   * Returns the key, so the printed form can be passed back to get(String).
   */
  public String toString() {
    return this.key;
  }
}
