/*
 * Resolves typed references to loaded objects and memoizes each non-null result in a per-instance,
 * unsynchronized map. A lookup checks the map first; on a miss it asks the first loader that
 * supports the reference's type and caches what comes back. One object can be given at
 * construction to pre-seed the map: its reference is built by the loader matching its kind, and
 * any failure is logged rather than thrown.
 */
package com.torneno.ix.analysis;

import com.appian.dl.replicator.Loader;
import com.appian.dl.replicator.Source;
import com.appian.dl.repo.TypedRef;
import com.torneno.record.domain.RecordType;
import com.torneno.suiteapi.personalization.GroupType;
import com.torneno.suiteapi.process.ProcessModel;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.tempo.rdbms.Feed;
import com.torneno.uicontainer.UiContainer;
import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

import org.apache.log4j.Logger;

@NotThreadSafe
class CachingTypedRefValueProvider implements TypedRefValueProvider {
  private static final Logger LOG = Logger.getLogger(CachingTypedRefValueProvider.class);

  private final LoaderResolver loaderResolver;
  /**
   * Null results are never stored, so a reference that resolved to null is queried again on every
   * get.
   */
  private final Map<TypedRef<Object, Object>, Object> loadedObjects;

  public CachingTypedRefValueProvider(final Iterable<Source> sources) {
    this(sources, null);
  }

  public CachingTypedRefValueProvider(final Iterable<Source> sources, @Nullable final Object loadedObject) {
    this.loaderResolver = new LoaderResolver(sources);
    loadedObjects = new HashMap<TypedRef<Object, Object>, Object>();
    if (loadedObject != null) {
      // Seeding is best-effort: an exception, such as a null ref or value rejected by
      // CacheKeyValue, is logged and the provider stays usable with an empty map.
      try {
        addToCache(loadedObject);
      } catch (Exception e) {
        LOG.error("Could not cache object: " + loadedObject, e);
      }
    }
  }

  @Override
  public Object get(final TypedRef<Object, Object> ref) {
    Object value = loadedObjects.get(ref);
    if (value != null) {
      return value;
    }

    value = loadFromSource(ref);
    if (value != null) {
      loadedObjects.put(ref, value);
    }
    return value;
  }

  /**
   * Asks the loader for a one-element set and takes the first item; no supporting loader or an
   * empty iterator yields null.
   */
  protected Object loadFromSource(final TypedRef<Object, Object> ref) {
    final Loader<Object, Object, Object> loader = loaderResolver.getLoaderForType(ref.getType());
    if (loader == null) {
      return null;
    }

    final Iterator<Object> objectIterator = loader.get(Collections.singleton(ref));
    return objectIterator.hasNext() ? objectIterator.next() : null;
  }

  /**
   * Chooses the loader by runtime type; objects of any other type, and process models without a
   * UUID, are skipped without caching.
   */
  private void addToCache(final Object o) {
    final CacheKeyValue cacheEntry;
    if (o instanceof ProcessModel) {
      if (((ProcessModel) o).getUuid() == null) {
        return;
      }
      final ProcessModelLoader loader = loaderResolver.getProcessModelLoader();
      cacheEntry = buildCacheEntry(loader, (ProcessModel)o);

    } else if (o instanceof Datatype) {
      final DatatypeLoader loader = loaderResolver.getDatatypeLoader();
      cacheEntry = buildCacheEntry(loader, (Datatype)o);
      
    } else if (o instanceof GroupType) {
      final GroupTypeLoader loader = loaderResolver.getGroupTypeLoader();
      cacheEntry = buildCacheEntry(loader, (GroupType) o);

    } else if (o instanceof RecordType) {
      final RecordTypeLoader loader = loaderResolver.getRecordTypeLoader();
      cacheEntry = buildCacheEntry(loader, (RecordType) o);

    } else if (o instanceof UiContainer) {
      // The report loader depends on the container itself, since task reports and other reports
      // resolve under different type ids.
      final ReportLoader loader = loaderResolver.getReportLoader((UiContainer) o);
      cacheEntry = buildCacheEntry(loader, (UiContainer) o);

    } else if (o instanceof Feed) {
      final FeedLoader loader = loaderResolver.getFeedLoader();
      cacheEntry  =buildCacheEntry(loader, (Feed) o);

    } else {
      return;
    }
    loadedObjects.put(cacheEntry.ref, cacheEntry.value);
  }

  /**
   * Raw construction of CacheKeyValue lets the loader's TypedRef<T, I> serve as the map's
   * TypedRef<Object, Object> key.
   */
  private <T, V, I> CacheKeyValue<V> buildCacheEntry(final Loader<T, V, I> loader, final V value) {
    final TypedRef<T, I> ref = loader.getTypedRef(value);
    return new CacheKeyValue(ref, value);
  }

  /**
   * Rejects a null ref or value, so nothing null enters the map through seeding.
   */
  private static final class CacheKeyValue<V> {
    private final TypedRef<Object, Object> ref;
    private final V value;
    public CacheKeyValue(final TypedRef<Object, Object> ref, final V value) {
      this.ref = Preconditions.checkNotNull(ref);
      this.value = Preconditions.checkNotNull(value);
    }
  }

  /**
   * Prints every cached entry, so the output grows with the map.
   */
  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append(getClass().getSimpleName())
      .append("{")
      .append("loadedObjects=").append(loadedObjects)
      .append("}");
    return sb.toString();
  }
}
