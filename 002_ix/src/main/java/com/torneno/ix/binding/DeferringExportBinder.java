package com.torneno.ix.binding;

import com.torneno.ix.Haul;
import com.torneno.ix.Type;
import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceManager;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.xml.namespace.QName;

/**
 * The binding of the bulk export analysis. Instead of asking the binding service for each object, it answers every
 * id that is not in its cache with a placeholder uuid ({@link #isDeferred}) and records the references bound
 * through it; {@link #resolveDeferredBindingsIntoMap} then binds all deferred ids in one call to an
 * {@link ExportBinder}.
 */
public class DeferringExportBinder<H extends Haul<I, U>, I, U> implements CachingBinding<I, U> {
  /** Namespace of the placeholder QNames, and prefix of the placeholder strings. */
  private static final String DEFERRED = "urn:torneno:ix:deferred";

  private final Type<H, I, U> type;
  private final ExportBinder<H, I, U> binder;
  private final Map<I, U> cache = new LinkedHashMap<I, U>();
  private final Set<I> deferred = new LinkedHashSet<I>();
  private final Set<ObjectReference> references = new LinkedHashSet<ObjectReference>();

  public DeferringExportBinder(Type<H, I, U> type, ServiceManager manager, ServiceContext context) {
    this.type = type;
    this.binder = new ExportBinder<H, I, U>(type, manager, context);
  }

  /** Whether the uuid is a placeholder given out for an id whose binding was deferred. */
  public static <H extends Haul<I, U>, I, U> boolean isDeferred(Type<H, I, U> type, U uuid) {
    if (uuid instanceof QName) {
      return DEFERRED.equals(((QName) uuid).getNamespaceURI());
    }
    return uuid != null && uuid.toString().startsWith(DEFERRED + ":" + type.getKey() + ":");
  }

  @SuppressWarnings("unchecked")
  private U placeholder(I id) {
    if (type.getUuidClass() == QName.class) {
      return (U) new QName(DEFERRED, String.valueOf(id));
    }
    return (U) (DEFERRED + ":" + type.getKey() + ":" + id);
  }

  @Override
  public void addToCache(I srcId, U dstId) {
    cache.put(Objects.requireNonNull(srcId, "srcId"), Objects.requireNonNull(dstId, "dstId"));
  }

  @Override
  public U bind(I id) {
    U uuid = cache.get(id);
    if (uuid != null) {
      return uuid;
    }
    deferred.add(id);
    return placeholder(id);
  }

  @Override
  public Map<I, U> bind(Collection<I> ids) {
    Map<I, U> result = new LinkedHashMap<I, U>();
    for (I id : ids) {
      if (id != null) {
        result.put(id, bind(id));
      }
    }
    return result;
  }

  @Override
  public U bindReference(I id, ReferenceContext ctx) {
    references.add(ObjectReference.builder(ctx, type).buildWithToId(id));
    return bind(id);
  }

  @Override
  public Map<I, U> bindReferences(Collection<I> ids, ReferenceContext ctx) {
    references.addAll(ObjectReference.getListOfRefsForIds(ctx, type, ids));
    return bind(ids);
  }

  /** The references bound through this binding: from the referring object's uuid to the referenced id. */
  public Iterable<ObjectReference> getReferences() {
    return Collections.unmodifiableSet(references);
  }

  /**
   * Puts the real uuids of the referenced ids into the map: those of the cache as they are, the deferred ones
   * from one bulk bind. Ids that do not bind stay out of the map.
   */
  @SuppressWarnings("unchecked")
  public void resolveDeferredBindingsIntoMap(LocalBindingMap m) {
    Map<I, U> into = m.getBindings(type);
    for (ObjectReference ref : references) {
      U uuid = cache.get(ref.toId);
      if (uuid != null) {
        into.put((I) ref.toId, uuid);
      }
    }
    if (!deferred.isEmpty()) {
      into.putAll(binder.bind(deferred));
    }
  }
}
