/*
 * Keeps one ExportBinder per ix type, which the AbstractTypeMap base obtains through
 * createInstance. The class uses these binders to resolve a whole LocalIdMap at once. bind walks
 * every type in Type.ALL_TYPES, binds that type's local IDs and copies the resolved pairs into a
 * new LocalBindingMap. Unresolved IDs are simply absent from the result.
 */
package com.torneno.ix.binding;

import com.torneno.ix.AbstractTypeMap;
import com.torneno.ix.Haul;
import com.torneno.ix.LocalIdMap;
import com.torneno.ix.Type;
import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceManager;
import com.torneno.suiteapi.common.ServiceLocator;

import java.util.Map;

public class ExportBinderMap extends AbstractTypeMap<Binding<?, ?>> implements ExportBindingMap {
  /**
   * Handed to each ExportBinder created, together with context.
   */
  private final ServiceManager manager;
  private final ServiceContext context;

  public ExportBinderMap(ServiceManager manager, ServiceContext context) {
    this.manager = manager;
    this.context = context;
  }

  public ExportBinderMap(ServiceContext context) {
    this(ServiceLocator.getServiceManager(), context);
  }

  @Override
  public <H extends Haul<I, U>, I, U> Binding<I, U> get(Type<H, I, U> type) {
    return (Binding<I, U>) super.get(type);
  }

  public LocalBindingMap bind(LocalIdMap ids) {
    LocalBindingMap result = new LocalBindingMap();

    // Every type in Type.ALL_TYPES is visited, so each type's binder is called even when its ID
    // set is empty.
    for (Type<?, ?, ?> type : Type.ALL_TYPES) {
      bind(type, ids, result);
    }

    return result;
  }

  private <H extends Haul<I, U>, I, U> void bind(Type<H, I, U> type, LocalIdMap ids, LocalBindingMap map) {
    Binding<I, U> binding = get(type);
    Map<I, U> result = binding.bind(ids.get(type));
    // putAll into a fresh map per call, so only this run's resolved pairs appear.
    map.get(type).putAll(result);
  }

  /*
   * (non-Javadoc)
   * @see
   * com.torneno.ix.AbstractTypeMap#createInstance(com.torneno.ix.Type)
   */
  @Override
  protected <H extends Haul<I, U>, I, U> Binding<?, U> createInstance(Type<H, I, U> type) {
    // Each binder builds its own BindingServiceManager from the stored manager and context.
    return new ExportBinder<H, I, U>(type, manager, context);
  }

}
