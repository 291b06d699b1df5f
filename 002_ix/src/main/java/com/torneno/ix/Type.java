/*
 * Registry of the object kinds that can be transferred. Each constant pairs a string key with a
 * haul class and the classes used for its ids and uuids. Every constructor call registers the new
 * type in three static lookups, so a type can be found by key, found from a haul instance by
 * walking up its superclasses, or listed in declaration order. Optional per-kind hooks for import
 * initialization, import finalization and dependent-haul production are held in separate immutable
 * maps. Only the datatype kind has entries in those maps.
 */
package com.torneno.ix;

import com.torneno.ix.data.AdministeredSettingHaul;
import com.torneno.ix.data.ApplicationHaul;
import com.torneno.ix.data.ContentHaul;
import com.torneno.ix.data.DataSourceHaul;
import com.torneno.ix.data.DataStoreHaul;
import com.torneno.ix.data.DatatypeHaul;
import com.torneno.ix.data.DatatypeImportFinalizer;
import com.torneno.ix.data.DatatypeImportInitializer;
import com.torneno.ix.data.DependentDatatypeHaulProducer;
import com.torneno.ix.data.ForumHaul;
import com.torneno.ix.data.GroupHaul;
import com.torneno.ix.data.GroupTypeHaul;
import com.torneno.ix.data.PageHaul;
import com.torneno.ix.data.PortletHaul;
import com.torneno.ix.data.ProcessModelFolderHaul;
import com.torneno.ix.data.ProcessModelHaul;
import com.torneno.ix.data.RecordTypeHaul;
import com.torneno.ix.data.SiteHaul;
import com.torneno.ix.data.TaskReportHaul;
import com.torneno.ix.data.TempoFeedHaul;
import com.torneno.ix.data.TempoReportHaul;
import com.torneno.ix.data.ThirdPartyCredentialsHaul;
import com.torneno.ix.data.UserHaul;
import com.torneno.ix.data.WebApiHaul;
import com.torneno.type.util.DatatypeUtils;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableMap;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.xml.namespace.QName;

public class Type<H extends Haul<I, U>, I, U> {
  /**
   * The constructor writes into these collections, so they must be initialized before the
   * constants below. Java runs static initializers in textual order, and this declaration comes
   * first.
   */
  private static final Map<Class<? extends Haul<?, ?>>, Type<?, ?, ?>> haulClasses = new HashMap<>();
  /**
   * A read-only live view of the key set, so it shows every registered haul class.
   */
  public static final Set<Class<? extends Haul<?, ?>>> HAUL_CLASSES = Collections.unmodifiableSet(haulClasses.keySet());
  private static final Map<String, Type<?, ?, ?>> keyToType = new HashMap<>();
  /**
   * A LinkedHashSet keeps types in registration order, which is the declaration order of the
   * constants. ALL_TYPES exposes that order read-only.
   */
  private static final Set<Type<?, ?, ?>> types = new LinkedHashSet<>();
  public static final Set<Type<?, ?, ?>> ALL_TYPES = Collections.unmodifiableSet(types);

  public static final String ADMINISTERED_PROPERTY_KEY = "adminSetting";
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
  public static final String RECORD_TYPE_KEY = "recordType";
  public static final String TEMPO_REPORT_KEY = "tempoReport";
  public static final String TASK_REPORT_KEY = "taskReport";
  public static final String WEB_API_KEY = "webApi";
  public static final String SITE_KEY = "site";
  public static final String THIRD_PARTY_CREDENTIALS_KEY = "thirdPartyCredentials";
  public static final String DATA_SOURCE_KEY = "dataSource";

  /**
   * Each constant registers itself as it is built. If two constants shared a key or a haul class,
   * the later one would replace the earlier one in that map, while both would stay in ALL_TYPES.
   * DATATYPE uses Long ids with QName uuids. USER and ADMINISTERED_PROPERTY use String for both.
   * Every other kind uses Long ids with String uuids.
   */
  public static final Type<DatatypeHaul, Long, QName> DATATYPE = new Type<DatatypeHaul, Long, QName>(DATATYPE_KEY, DatatypeHaul.class,
      Long.class, QName.class);
  public static final Type<DataStoreHaul, Long, String> DATA_STORE = new Type<DataStoreHaul, Long, String>(DATA_STORE_KEY, DataStoreHaul.class,
      Long.class, String.class);
  public static final Type<UserHaul, String, String> USER = new Type<UserHaul, String, String>(USER_KEY, UserHaul.class, String.class,
      String.class);
  public static final Type<GroupTypeHaul, Long, String> GROUP_TYPE = new Type<GroupTypeHaul, Long, String>(GROUP_TYPE_KEY, GroupTypeHaul.class,
      Long.class, String.class);
  public static final Type<GroupHaul, Long, String> GROUP = new Type<GroupHaul, Long, String>(GROUP_KEY, GroupHaul.class, Long.class,
      String.class);
  public static final Type<ContentHaul, Long, String> CONTENT = new Type<ContentHaul, Long, String>(CONTENT_KEY, ContentHaul.class, Long.class,
      String.class);
  public static final Type<ForumHaul, Long, String> FORUM = new Type<ForumHaul, Long, String>(FORUM_KEY, ForumHaul.class, Long.class,
      String.class);
  public static final Type<ProcessModelFolderHaul, Long, String> PROCESS_MODEL_FOLDER = new Type<ProcessModelFolderHaul, Long, String>(
      PROCESS_MODEL_FOLDER_KEY, ProcessModelFolderHaul.class, Long.class, String.class);
  public static final Type<ProcessModelHaul, Long, String> PROCESS_MODEL = new Type<ProcessModelHaul, Long, String>(PROCESS_MODEL_KEY,
      ProcessModelHaul.class, Long.class, String.class);
  public static final Type<PortletHaul, Long, String> PORTLET = new Type<PortletHaul, Long, String>(PORTLET_KEY, PortletHaul.class, Long.class,
      String.class);
  public static final Type<PageHaul, Long, String> PORTAL_PAGE = new Type<PageHaul, Long, String>(PAGE_KEY, PageHaul.class, Long.class,
      String.class);
  public static final Type<ApplicationHaul, Long, String> APPLICATION = new Type<ApplicationHaul, Long, String>(APPLICATION_KEY,
      ApplicationHaul.class, Long.class, String.class);
  public static final Type<TempoFeedHaul, Long, String> TEMPO_FEED = new Type<TempoFeedHaul, Long, String>(TEMPO_FEED_KEY, TempoFeedHaul.class,
      Long.class, String.class);
  public static final Type<RecordTypeHaul, Long, String> RECORD_TYPE = new Type<>(RECORD_TYPE_KEY, RecordTypeHaul.class,
      Long.class, String.class);
  public static final Type<TempoReportHaul, Long, String> TEMPO_REPORT = new Type<TempoReportHaul, Long, String>(TEMPO_REPORT_KEY,
      TempoReportHaul.class, Long.class, String.class);
  public static final Type<TaskReportHaul, Long, String> TASK_REPORT = new Type<TaskReportHaul, Long, String>(TASK_REPORT_KEY,
      TaskReportHaul.class, Long.class, String.class);
  public static final Type<WebApiHaul, Long, String> WEB_API = new Type<>(WEB_API_KEY, WebApiHaul.class, Long.class, String.class);
  public static final Type<SiteHaul, Long, String> SITE = new Type<SiteHaul, Long, String>(SITE_KEY, SiteHaul.class, Long.class, String.class);
  public static final Type<AdministeredSettingHaul, String, String> ADMINISTERED_PROPERTY = new Type<AdministeredSettingHaul, String, String>(
      ADMINISTERED_PROPERTY_KEY, AdministeredSettingHaul.class, String.class, String.class);
  public static final Type<ThirdPartyCredentialsHaul, Long, String> THIRD_PARTY_CREDENTIALS = new Type<>(THIRD_PARTY_CREDENTIALS_KEY,
      ThirdPartyCredentialsHaul.class, Long.class, String.class);  
  public static final Type<DataSourceHaul, Long, String> DATA_SOURCE = new Type<DataSourceHaul, Long, String>(DATA_SOURCE_KEY,
      DataSourceHaul.class, Long.class, String.class);

  /**
   * The hook maps must come after the constants. If DATATYPE were still null here, Guava's builder
   * would throw on the null key and class initialization would fail. Keys are compared by Type
   * identity, since Type does not override equals.
   */
  private static final ImmutableMap<Type<?, ?, ?>, ImportInitializer> IMPORT_INITIALIZER_MAP = ImmutableMap
      .<Type<?, ?, ?>, ImportInitializer> builder()
      .put(DATATYPE, new DatatypeImportInitializer())
      .build();

  private static final ImmutableMap<Type<?, ?, ?>, ImportFinalizer> IMPORT_FINALIZER_MAP = ImmutableMap
      .<Type<?, ?, ?>, ImportFinalizer> builder()
      .put(DATATYPE, new DatatypeImportFinalizer())
      .build();
  
  private static final ImmutableMap<Type<?, ?, ?>, DependentHaulProducer> DEPENDENT_HAUL_PRODUCER_MAP = ImmutableMap
      .<Type<?, ?, ?>, DependentHaulProducer>builder()
      .put(DATATYPE, new DependentDatatypeHaulProducer())
      .build();
  
  private final String key;
  private final Class<H> haulClass;
  private final Class<I> idClass;
  private final Class<U> uuidClass;

  /**
   * Returns null for an unknown key instead of throwing.
   */
  public static Type<?, ?, ?> get(final String key) {
    return keyToType.get(key);
  }

  public static <H extends Haul<I, U>, I, U> Type<H, I, U> get(final H haul) {
    // The exact class is checked first, then each superclass in turn, so a haul subclass without
    // its own entry resolves to its nearest registered ancestor. For example, a subclass of
    // GroupHaul maps to GROUP. Interfaces are never searched, and reaching past Object without a
    // match throws.
    Class<?> c = haul.getClass();
    while (c != null) {
      @SuppressWarnings("unchecked")
      Type<H, I, U> type = (Type<H, I, U>) haulClasses.get(c);
      if (type != null) {
        return type;
      }
      c = c.getSuperclass();
    }
    throw new IllegalArgumentException("Cannot find type for " + haul.getClass().getName());
  }

  /**
   * Private, so the constants are the only instances.
   */
  private Type(final String key, final Class<H> haulClass, final Class<I> idClass, final Class<U> uuidClass) {
    this.key = key;
    this.haulClass = haulClass;
    this.idClass = idClass;
    this.uuidClass = uuidClass;
    // registerType reads key and haulClass, so it must run after the fields are assigned.
    registerType();
  }

  private void registerType() {
    haulClasses.put(haulClass, this);
    types.add(this);
    keyToType.put(key, this);
  }

  public String getKey() {
    return key;
  }

  public Class<H> getHaulClass() {
    return haulClass;
  }

  public Class<I> getIdClass() {
    return idClass;
  }

  public Class<U> getUuidClass() {
    return uuidClass;
  }

  /**
   * Builds a haul through the class's no-argument constructor. Reflection failures are rethrown as
   * the matching linkage errors, without the original exception attached.
   */
  public H getHaulInstance() {
    try {
      final H haul = haulClass.newInstance();
      return haul;
    } catch (final InstantiationException e) {
      throw new InstantiationError();
    } catch (final IllegalAccessException e) {
      throw new IllegalAccessError();
    }
  }
  
  @SuppressWarnings("unchecked")
  public Optional<DependentHaulProducer<H, I, U>> getHaulProducer() {
    // The raw map value is cast unchecked to this type's generic parameters. The result is empty
    // for every kind except DATATYPE.
    return Optional.ofNullable(DEPENDENT_HAUL_PRODUCER_MAP.get(this));
  }
  
  @SuppressWarnings("unchecked")
  public U toUuid(final String uuidStr) {
    // For every kind except DATATYPE, the string is returned unchanged under an unchecked cast
    // that matches their String uuid class. DATATYPE instead converts the string into its QName
    // uuid through DatatypeUtils.valueOf.
    U uuid = (U)uuidStr;
    if (this == Type.DATATYPE) {
      uuid = (U) DatatypeUtils.valueOf(uuidStr);
    }
    return uuid;
  }

  @SuppressWarnings("unchecked")
  public Optional<ImportInitializer> getImportInitializer() {
    // Empty for every kind except DATATYPE, which maps to a DatatypeImportInitializer.
    return Optional.ofNullable(IMPORT_INITIALIZER_MAP.get(this));
  }

  @SuppressWarnings("unchecked")
  public Optional<ImportFinalizer> getImportFinalizer() {
    // Empty for every kind except DATATYPE, which maps to a DatatypeImportFinalizer.
    return Optional.ofNullable(IMPORT_FINALIZER_MAP.get(this));
  }

  @Override
  public String toString() {
    // The string form is the bare key, the same text that get(String) accepts and selectKey
    // returns.
    return this.key;
  }

  /**
   * A Guava Function form of getKey, used to turn collections of types into their keys.
   */
  public static final Function<Type<?, ?, ?>, String> selectKey = new Function<Type<?, ?, ?>, String>() {
    @Override
    public String apply(final Type<?, ?, ?> input) {
      return input.getKey();
    }
  };
}
