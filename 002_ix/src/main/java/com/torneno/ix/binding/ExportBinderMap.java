package com.torneno.ix.binding;

import com.torneno.ix.AbstractTypeMap;
import com.torneno.ix.Haul;
import com.torneno.ix.LocalIdMap;
import com.torneno.ix.Type;
import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceManager;
import com.torneno.suiteapi.common.ServiceLocator;

import java.util.Map;
import java.util.Set;

public class ExportBinderMap extends AbstractTypeMap<Binding<?, ?>> implements ExportBindingMap {
  private final ServiceManager manager;
  private final ServiceContext context;
  private final AbstractBinder.CacheConfig cacheConfig;

  public ExportBinderMap(ServiceContext context) {
    this(ServiceLocator.getServiceManager(), context);
  }

  public ExportBinderMap(ServiceManager manager, ServiceContext context) {
    this(manager, context, AbstractBinder.CacheConfig.NONE);
  }

  public ExportBinderMap(ServiceManager manager, ServiceContext context, AbstractBinder.CacheConfig cacheConfig) {
    this.manager = manager;
    this.context = context;
    this.cacheConfig = cacheConfig;
  }

  @Override
  protected <H extends Haul<I, U>, I, U> Binding<?, U> createInstance(Type<H, I, U> type) {
    return new ExportBinder<H, I, U>(type, this.manager, this.context, this.cacheConfig);
  }

  @Override
  public <H extends Haul<I, U>, I, U> Binding<I, U> get(Type<H, I, U> type) {
    return (Binding<I, U>) super.get(type);
  }

  @Override
  public LocalBindingMap bind(LocalIdMap ids) {
    LocalBindingMap result = new LocalBindingMap();
    for (Type<?, ?, ?> type : Type.ALL_TYPES) {
      bind(type, ids, result);
    }
    return result;
  }

  private <H extends Haul<I, U>, I, U> void bind(Type<H, I, U> type, LocalIdMap ids, LocalBindingMap map) {
    Binding<I, U> binding = this.get(type);
    Map<I, U> result = binding.bind(ids.get(type));
    map.<H, I, U> get(type).putAll(result);
  }

  /**
   * bindReferences deviates from the implicit interface of the Binding interface. Local IDs are presumed to
   * have a binding to a UUID; in enforcing that presumption, a validation step is necessary to ensure the
   * desired behavior.
   * 
   * @param ids the source IDs that are expected to have bindings to UUIDs
   * @param md the context of the references that are bound
   * @return the set of bindings from the source ids to UUIDs; ids that are nullable and have no binding will
   *         be unbound.
   * @throws UnresolvedReferenceException if a binding is unavailable.
   */
  @Override
  public LocalBindingMap bindReferences(LocalIdMap ids, ReferenceContext md) throws UnresolvedReferenceException {
    LocalBindingMap bindings = bind(ids);

    BindingOptions opts = md.getOpts();
    if (!opts.isNullable()) {
      /**
       * if ids has an entry for k, v pair and bindings has a null binding for k, v then we are exporting a null
       * value when we shouldn't
       */
      LocalIdMap idsWithNullOrNoBinding = bindings.getUnboundIds(ids);

      if (!idsWithNullOrNoBinding.isEmpty()) {
        Map.Entry<Type<?, ?, ?>, Set<?>> entry = (Map.Entry) idsWithNullOrNoBinding.iteratorOverNonEmptyCollections().next();
        throw new UnresolvedReferenceException(entry.getKey(), entry.getValue().iterator().next(), md);
      }
    }

    if (opts.isNullable() && opts.isRequiredByIxSpec()) {
      /**
       * if ids has a key for (k, v) pair but no entry in bindings for k then the reference is unresolved.
       */
      LocalIdMap unboundIds = bindings.getIdsWithNoBinding(ids);

      if (!unboundIds.isEmpty()) {
        Map.Entry<Type<?, ?, ?>, Set<?>> onePairDestroyer = (Map.Entry) unboundIds.iteratorOverNonEmptyCollections().next();
        throw new UnresolvedReferenceException(onePairDestroyer.getKey(), onePairDestroyer.getValue().iterator().next(), md);
      }
    }

    return bindings;
  }

  @Override
  public boolean bindDeactivatedDatatypes() {
    return false;
  }
}
