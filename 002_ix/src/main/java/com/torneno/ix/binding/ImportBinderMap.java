package com.torneno.ix.binding;

import com.torneno.ix.AbstractTypeMap;
import com.torneno.ix.GlobalIdMap;
import com.torneno.ix.Haul;
import com.torneno.ix.Type;
import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceManager;
import com.torneno.suiteapi.common.ServiceLocator;

import java.util.Map;
import java.util.Set;

public class ImportBinderMap extends AbstractTypeMap<Binding<?, ?>> implements ImportBindingMap {
  private final ServiceManager manager;
  private final ServiceContext context;
  private final AbstractBinder.CacheConfig cacheConfig;

  public ImportBinderMap(ServiceContext context) {
    this(ServiceLocator.getServiceManager(), context);
  }

  public ImportBinderMap(ServiceManager manager, ServiceContext context) {
    this(manager, context, AbstractBinder.CacheConfig.NONE);
  }

  public ImportBinderMap(ServiceManager manager, ServiceContext context, AbstractBinder.CacheConfig cacheConfig) {
    this.manager = manager;
    this.context = context;
    this.cacheConfig = cacheConfig;
  }

  @Override
  protected <H extends Haul<I, U>, I, U> Binding<U, I> createInstance(Type<H, I, U> type) {
    return new ImportBinder<H, I, U>(type, this.manager, this.context, this.cacheConfig);
  }

  @SuppressWarnings("unchecked")
  @Override
  public final <H extends Haul<I, U>, I, U> Binding<U, I> get(Type<H, I, U> type) {
    return (Binding<U, I>) super.get(type);
  }

  @Override
  public GlobalBindingMap bind(GlobalIdMap ids) {
    GlobalBindingMap result = new GlobalBindingMap();
    for (Type<?, ?, ?> type : Type.ALL_TYPES) {
      bind(type, ids, result);
    }
    return result;
  }

  private <H extends Haul<I, U>, I, U> void bind(Type<H, I, U> type, GlobalIdMap ids, GlobalBindingMap map) {
    Binding<U, I> binding = this.get(type);
    Map<U, I> result = binding.bind(ids.get(type));
    map.<H, I, U> get(type).putAll(result);
  }

  /**
   * bindReferences deviates from the implicit interface of the Binding interface: after binding, a validation
   * step checks that the referenced objects are resolved.
   * 
   * @param ids the source IDs that are expected to have bindings
   * @param md the context of the references that are bound
   * @return the set of bindings from the source UUIDs to ids; UUIDs that are nullable and have no binding will
   *         be unbound.
   * @throws UnresolvedReferenceException if a binding is unavailable.
   */
  @Override
  public GlobalBindingMap bindReferences(GlobalIdMap ids, ReferenceContext md) throws UnresolvedReferenceException {
    GlobalBindingMap result = bind(ids);
    validate(ids, md, result);
    return result;
  }

  /**
   * if ids has an entry for k, v pair and bindings has a null binding for k, v then we are importing a null
   * value when we shouldn't. if ids has a key for (k, v) pair but no entry in bindings for k OR a null entry
   * then it means that this binding is not resolved by this instance (yet) therefore we need to complain
   * 
   * @param ids the source IDs that are expected to have bindings
   * @param md the context of the references that are bound
   * @param bindings the already bound items
   * @throws UnresolvedReferenceException If any expected object is not correctly bound
   */
  private void validate(GlobalIdMap ids, ReferenceContext md, GlobalBindingMap bindings) throws UnresolvedReferenceException {
    BindingOptions opts = md.getOpts();
    if (!opts.isNullable()) {
      GlobalIdMap unresolvedIds = bindings.getUnboundIds(ids);
      if (!unresolvedIds.isEmpty()) {
        Map.Entry<Type<?, ?, ?>, Set<?>> onePairDestroyer = (Map.Entry) unresolvedIds.iteratorOverNonEmptyCollections().next();
        throw new UnresolvedReferenceException(onePairDestroyer.getKey(), onePairDestroyer.getValue().iterator().next(), md);
      }
    }

    if (opts.isNullable() && opts.isRequiredByIxSpec()) {
      GlobalIdMap unboundIds = bindings.getIdsWithNoBinding(ids);
      if (!unboundIds.isEmpty()) {
        Map.Entry<Type<?, ?, ?>, Set<?>> onePairDestroyer = (Map.Entry) unboundIds.iteratorOverNonEmptyCollections().next();
        throw new UnresolvedReferenceException(onePairDestroyer.getKey(), onePairDestroyer.getValue().iterator().next(), md);
      }
    }
  }
}
