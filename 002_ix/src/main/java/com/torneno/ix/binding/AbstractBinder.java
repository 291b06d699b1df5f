package com.torneno.ix.binding;

import com.torneno.ix.Type;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An AbstractBinder is an implementation of the method logic from Binding that
 * defers to concrete implementations of that logic via an abstract method. An
 * AbstractBinder can be created in one of three modes:
 * <ol>
 * <li>NONE: caching is ignored</li>
 * <li>ALL: all entries are cached</li>
 * <li>VALID_ONLY: only valid entries are cached.</li>
 * </ol>
 *
 * @param <X> source ID type
 * @param <Y> target ID type
 */
public abstract class AbstractBinder<X, Y> implements CachingBinding<X, Y> {
  private final Type<?, ?, ?> type;
  private final CacheConfig cacheConfig;
  private final Map<X, Y> validBindingsCache;
  private final Set<X> invalidBindingsCache;

  public enum CacheConfig {
    NONE, ALL, VALID_ONLY
  }

  /**
   * @param idsBound
   *          should not contain null values
   * @param invalidIds
   *           known invalid. should not contain null values
   * @param unknownIds
   *          has not been looked up yet
   */
  private static class PartialBindings<X, Y> {
    public final Map<X, Y> boundIds;
    public final Collection<X> invalidIds;
    public final Collection<X> unknownIds;

    public PartialBindings(Map<X, Y> idsBound, Collection<X> invalidIds, Collection<X> unknownIds) {
      this.boundIds = idsBound;
      this.invalidIds = invalidIds;
      this.unknownIds = unknownIds;
    }
  }

  /**
   * @param config see AbstractBinder.CacheConfig.
   */
  protected AbstractBinder(final Type<?, ?, ?> type, final CacheConfig config) {
    this.type = type;
    this.cacheConfig = config;
    validBindingsCache = new ConcurrentHashMap<>();
    invalidBindingsCache = Collections.newSetFromMap(new ConcurrentHashMap<X, Boolean>());
  }

  public void addToCache(final X srcId, final Y dstId) {
    validBindingsCache.put(Objects.requireNonNull(srcId, "srcId"), Objects.requireNonNull(dstId, "dstId"));
  }

  private void addToCache(final Collection<X> ids, final Map<X, Y> bindings) {
    if (cacheConfig == CacheConfig.VALID_ONLY) {
      for (X id : bindings.keySet()) {
        if (id == null)
          continue;

        Y bindingForId = bindings.get(id);
        if (bindingForId != null)
          validBindingsCache.put(id, bindingForId);
      }
    } else { // cacheConfig == ALL
      for (X id : ids) {
        if (id == null)
          continue;

        Y bindingForId = bindings.get(id);
        if (bindingForId != null)
          validBindingsCache.put(id, bindingForId);
        else
          invalidBindingsCache.add(id);
      }
    }
  }

  private PartialBindings bindViaCache(final Collection<X> ids) {
    Map<X, Y> idsBound = new LinkedHashMap<>();
    List<X> invalidIds = new ArrayList<>();
    List<X> unknownIds = new ArrayList<>();
    for (X id : ids) {
      if (validBindingsCache.containsKey(id))
        idsBound.put(id, validBindingsCache.get(id));
      else if (invalidBindingsCache.contains(id))
        invalidIds.add(id);
      else
        unknownIds.add(id);
    }
    return new PartialBindings(idsBound, invalidIds, unknownIds);
  }

  /**
   * Attempts to bind all of the source IDs (specified by the parameter) to their
   * associated target IDs, using the cache where configured and delegating to
   * bind0() for the rest.  If nothing is found, then an empty map (not null) is returned.
   *
   * @param ids the source/local/context IDs to get bindings for
   * @return a map of source IDs to bound target IDs.
   */
  @Override
  public final Map<X, Y> bind(final Collection<X> ids) {
    if (ids.size() == 0) {
      return new LinkedHashMap<>();
    }
    // Without caching, every lookup goes to bind0.
    if (cacheConfig == CacheConfig.NONE) {
      return bind0(ids);
    }
    PartialBindings bindingsFromCache = bindViaCache(ids);
    Collection<X> toBind = null;
    switch (cacheConfig) {
      case ALL:
        if (bindingsFromCache.unknownIds.isEmpty())
          return bindingsFromCache.boundIds;
        else
          toBind = bindingsFromCache.unknownIds;
        break;
      default: // for VALID_ONLY; ALL is handled above
        if (bindingsFromCache.unknownIds.isEmpty() && bindingsFromCache.invalidIds.isEmpty())
          return bindingsFromCache.boundIds;
        else {
          toBind = Lists.newArrayList();
          toBind.addAll(bindingsFromCache.unknownIds);
          toBind.addAll(bindingsFromCache.invalidIds);
          break;
        }
    }

    Map<X, Y> bindings = bind0(toBind);
    addToCache(toBind, bindings);
    bindings.putAll(bindingsFromCache.boundIds);
    return bindings;
  }

  protected abstract Map<X, Y> bind0(final Collection<X> ids);

  @Override
  public final Y bind(final X id) throws UnresolvedException {
    Map<X, Y> result = bind(Collections.singleton(id));
    if (result.containsKey(id)) {
      return result.get(id);
    } else {
      throw new UnresolvedException(type, id);
    }
  }

  @Override
  public final Y bindReference(X id, ReferenceContext ctx) throws UnresolvedReferenceException {
    Map<X, Y> result = bind(Collections.singleton(id));
    if (result.containsKey(id)) {
      return result.get(id);
    } else if (ctx.getOpts().isRequiredByIxSpec()) {
      throw new UnresolvedReferenceException(type, id, ctx);
    } else {
      return null;
    }
  }

  @Override
  public final Map<X, Y> bindReferences(Collection<X> ids, ReferenceContext ctx) throws UnresolvedReferencesException {
    final Map<X, Y> bindings = bind(ids);
    if (ctx.getOpts().isRequiredByIxSpec()) {
      final List<X> unresolvedIds = new ArrayList<>();
      for (X id: ids) {
        if (!bindings.containsKey(id)) {
          unresolvedIds.add(id);
        }
      }
      if (!unresolvedIds.isEmpty()) {
        throw UnresolvedReferencesException.build(type, ids, ctx, bindings, unresolvedIds);
      }
    }
    return bindings;
  }

}
