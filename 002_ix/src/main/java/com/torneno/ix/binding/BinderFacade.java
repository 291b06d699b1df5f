package com.torneno.ix.binding;

import com.torneno.ix.GlobalIdMap;
import com.torneno.ix.Haul;
import com.torneno.ix.LocalIdMap;
import com.torneno.ix.Type;
import com.torneno.ix.TypeIxTypeResolver;
import com.torneno.services.ServiceContext;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.services.spring.ServiceContextProviderStaticImpl;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.refs.Ref;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Utilities for performing lookups and providing binding service. Uses {@link ServiceContextProvider}
 * to defer creation of workers until necessary.
 *
 * @see ServiceContextProvider
 */
public class BinderFacade {
  private final ServiceContextProvider scp;
  private ImportBinderMap deprecatedIbm;
  private ExportBinderMap deprecatedEbm;

  public BinderFacade(ServiceContextProvider scp) {
    this.scp = scp;
  }

  /**
   * Creates a facade using {@link ServiceContextProviderStaticImpl} as an implementation of {@link ServiceContextProvider}.
   */
  @Deprecated
  public BinderFacade(ServiceContext sc) {
    this(new ServiceContextProviderStaticImpl(sc));
  }

  @Deprecated
  @VisibleForTesting
  BinderFacade(ServiceContext sc, ImportBinderMap ibm, ExportBinderMap ebm) {
    this.scp = new ServiceContextProviderStaticImpl(sc);
    this.deprecatedIbm = ibm;
    this.deprecatedEbm = ebm;
  }

  public <I, U> LocalBindingMap getBindingsForRefIds(Collection<? extends Ref<I, U>> refs) {
    LocalIdMap lim = new LocalIdMap();
    for (Ref<I, U> ref: refs) {
      @SuppressWarnings("unchecked")
      Type<?, I, U> ixType = (Type<?, I, U>)TypeIxTypeResolver.getIxType(ref);
      lim.get(ixType).add(ref.getId());
    }
    return getBindingsForIds(lim);
  }

  /**
   * Bind UUIDs for the set of {@link Ref}s.
   */
  public <I, U> GlobalBindingMap getBindingsForRefUuids(Collection<? extends Ref<I, U>> refs) {
    GlobalIdMap gim = new GlobalIdMap();
    for (Ref<I, U> ref: refs) {
      @SuppressWarnings("unchecked")
      Type<?, I, U> ixType = (Type<?, I, U>)TypeIxTypeResolver.getIxType(ref);
      gim.get(ixType).add(ref.getUuid());
    }
    return getBindingsForUuids(gim);
  }

  /**
   * Bind ids to UUIDs.  Will return a {@link Ref} only if its ids bind.
   *
   * @return Refs => Refs with UUIDs.
   */
  public <I, U, R extends Ref<I, U>> IdentityHashMap<R, R> bindRefIdsToUuids(Collection<R> refs) {
    IdentityHashMap<R, R> result = Maps.newIdentityHashMap();
    if (refs == null || refs.isEmpty()) {
      return result;
    }
    final LocalBindingMap lbm = getBindingsForRefIds(refs);
    for (R ref: refs) {
      final Type<?, I, U> ixType = (Type<?, I, U>)TypeIxTypeResolver.getIxType(ref);
      final U uuid = lbm.getBindings(ixType).get(ref.getId());
      if (!isNull(uuid)) {
        R boundRef = (R)ref.build(ref.getId(), uuid);
        result.put(ref, boundRef);
      }
    }
    return result;
  }

  /**
   * bind UUIDs to ids (see {@link #bindRefIdsToUuids})
   */
  public <I, U, R extends Ref<I, U>> IdentityHashMap<R, R> bindRefUuidsToIds(Collection<R> refs) {
    IdentityHashMap<R, R> result = Maps.newIdentityHashMap();
    if (refs == null || refs.isEmpty()) {
      return result;
    }
    GlobalBindingMap gbm = getBindingsForRefUuids(refs);
    for (R ref: refs) {
      final Type<?, I, U> ixType = (Type<?, I, U>)TypeIxTypeResolver.getIxType(ref);
      final I id = gbm.get(ixType).get(ref.getUuid());
      if (!isNull(id)) {
        R boundRef = (R)ref.build(id, ref.getUuid());
        result.put(ref, boundRef);
      }
    }
    return result;
  }

  private static boolean isNull(final Object idOrUuid) {
    return idOrUuid == null || (idOrUuid instanceof String && Strings.isNullOrEmpty((String)idOrUuid));
  }


  /**
   * Looks up values for keys, returning null for missing keys.
   */
  public static <K, V> List<V> get(Map<K, V> m, Collection<K> keys) {
    List<V> result = Lists.newArrayListWithCapacity(keys.size());
    for (K key: keys) {
      result.add(m.get(key));
    }
    return result;
  }

  public static <K, V> List<K> selectAbsentKeys(Map<K, V> m, Collection<K> keys) {
    List<K> result = Lists.newArrayList();
    for (K key: keys) {
      if (!m.containsKey(key)) {
        result.add(key);
      }
    }
    return result;
  }

  //
  // These methods delegate to the (I, H, U) methods in Binding
  //
  public <I, H extends Haul<I, U>, U> I getIdFromUuid(Type<H, I, U> type, U uuid) throws UnresolvedException {
    return getImportBinderMap().get(type).bind(uuid);
  }

  @SuppressWarnings("unchecked")
  public <I, H extends Haul<I, U>, U> I[] getIdsFromUuids(Type<H, I, U> type, U[] uuids) {
    Map<U, I> bindings = getImportBinderMap().get(type).bind(Arrays.asList(uuids));
    I[] emptyLocalIdArray = (I[]) Array.newInstance(type.getIdClass(), 0);
    return bindings.values().toArray(emptyLocalIdArray);
  }

  /**
   * Binds an entire collection of UUIDs (uuids). Keeps the order of the bound ids and drops
   * duplicate ids.
   *
   * @param <I> id type
   * @param <H> haul type
   * @param <U> uuid type
   * @param type to bind for
   * @param uuids to bind
   * @return {@code Set<I>} where I are ids from uuids and are mapped using binder of {@code type}
   */
  public <I, H extends Haul<I, U>, U> Set<I> getIdsFromUuids(Type<H, I, U> type, Collection<U> uuids) {
    Map<U, I> bindings = getImportBinderMap().get(type).bind(uuids);
    // and then uniquify them
    return new LinkedHashSet<>(bindings.values());
  }

  public <I, H extends Haul<I, U>, U> Map<U, I> getBindingsForUuids(Type<H, I, U> type, Collection<U> uuids) {
    return getImportBinderMap().get(type).bind(uuids);
  }

  public GlobalBindingMap getBindingsForUuids(GlobalIdMap m) {
    return getImportBinderMap().bind(m);
  }

  public <I, H extends Haul<I, U>, U> U getUuidFromId(Type<H, I, U> type, I id) throws UnresolvedException {
    return getExportBinderMap().get(type).bind(id);
  }

  @SuppressWarnings("unchecked")
  public <I, H extends Haul<I, U>, U> U[] getUuidsFromIds(Type<H, I, U> type, I[] ids) {
    Map<I, U> bindings = getExportBinderMap().get(type).bind(Arrays.asList(ids));
    U[] emptyUuidArray = (U[]) Array.newInstance(type.getUuidClass(), 0);
    return bindings.values().toArray(emptyUuidArray);
  }

  /**
   * Binds an entire collection of IDs (ids). Keeps the order of the bound uuids and drops
   * duplicate uuids.
   *
   * @param <I> id type
   * @param <H> haul type
   * @param <U> uuid type
   * @param type to bind for
   * @param ids to bind
   * @return {@code Set<U>} where U are uuids from ids and are mapped using binder of {@code type}
   */
  public <I, H extends Haul<I, U>, U> Set<U> getUuidsFromIds(Type<H, I, U> type, Collection<I> ids) {
    Map<I, U> bindings = getExportBinderMap().get(type).bind(ids);
    return new LinkedHashSet<>(bindings.values());
  }

  public <I, H extends Haul<I, U>, U> Map<I, U> getBindingsForIds(Type<H, I, U> type, Collection<I> ids) {
    return getExportBinderMap().get(type).bind(ids);
  }

  public LocalBindingMap getBindingsForIds(LocalIdMap m) {
    return getExportBinderMap().bind(m);
  }

  private ImportBinderMap getImportBinderMap() {
    if (deprecatedIbm != null) {
      return deprecatedIbm;
    }
    return new ImportBinderMap(scp.get());
  }

  private ExportBinderMap getExportBinderMap() {
    if (deprecatedEbm != null) {
      return deprecatedEbm;
    }
    return new ExportBinderMap(scp.get());
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "@" + Integer.toHexString(hashCode()) + "[sc=" + scp.get().getName() +
        "]";
  }

  @SuppressWarnings({ "unchecked", "rawtypes" })
  public <I, H extends Haul<I, U>, U> Object getUuidFromId(TypedValue id) throws UnresolvedException {
    Type<H, I, U> type = (Type<H, I, U>)TypeIxTypeResolver.getIxType(id.getInstanceType());
    return getExportBinderMap().get(type).bind((I)id.getValue());
  }

  @SuppressWarnings({ "unchecked", "rawtypes" })
  public <I, H extends Haul<I, U>, U> Object getIdFromUuid(TypedValue uuid) throws UnresolvedException {
    Type<H, I, U> type = (Type<H, I, U>)TypeIxTypeResolver.getIxType(uuid.getInstanceType());
    return getImportBinderMap().get(type).bind((U)uuid.getValue());
  }
}
