/*
 * Keeps one ImportBinder per ix type, obtained through createInstance of the AbstractTypeMap base.
 * The class uses them to resolve a whole GlobalIdMap at once. For every type in Type.ALL_TYPES it
 * finds local IDs for that type's global IDs and copies the pairs into a new GlobalBindingMap.
 * Unresolved global IDs are absent from the result and can be listed with
 * GlobalBindingMap.getUnboundIds.
 */
package com.torneno.ix.binding;

import com.torneno.ix.AbstractTypeMap;
import com.torneno.ix.GlobalIdMap;
import com.torneno.ix.Haul;
import com.torneno.ix.Type;
import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceManager;
import com.torneno.suiteapi.common.ServiceLocator;

import java.util.Map;

public class ImportBinderMap extends AbstractTypeMap<Binding<?, ?>> implements ImportBindingMap {
  private final ServiceManager manager;
  private final ServiceContext context;

  public ImportBinderMap(ServiceManager manager, ServiceContext context) {
    this.manager = manager;
    this.context = context;
  }

  public ImportBinderMap(ServiceContext context) {
    this(ServiceLocator.getServiceManager(), context);
  }

  /*
   * (non-Javadoc)
   * @see
   * com.torneno.ix.AbstractTypeMap#createInstance(com.torneno.ix.Type)
   */
  @SuppressWarnings("unchecked")
  @Override
  protected <H extends Haul<I, U>, I, U> Binding<U, I> createInstance(Type<H, I, U> type) {
    // Each binder builds its own BindingServiceManager from the stored manager and context.
    return new ImportBinder<H, I, U>(type, manager, context);
  }

  @SuppressWarnings("unchecked")
  @Override
  public final <H extends Haul<I, U>, I, U> Binding<U, I> get(Type<H, I, U> type) {
    // The cast relies on createInstance having built the binder from the same type object.
    return (Binding<U, I>) super.get(type);
  }

  /*
   * (non-Javadoc)
   * @see
   * com.torneno.ix.binding.ImportBindingMap#bind(com.torneno.ix.GlobalIdMap
   * )
   */
  public GlobalBindingMap bind(GlobalIdMap ids) {
    GlobalBindingMap result = new GlobalBindingMap();

    for (Type<?, ?, ?> type : Type.ALL_TYPES) {
      bind(type, ids, result);
    }

    return result;
  }

  /**
   * Copies this type's resolved pairs into the target map, so a type's pairs from earlier calls on
   * the same target would be kept or overwritten by key.
   */
  private <H extends Haul<I, U>, I, U> void bind(Type<H, I, U> type, GlobalIdMap ids, GlobalBindingMap map) {
    Binding<U, I> binding = get(type);
    Map<U, I> result = binding.bind(ids.get(type));
    map.get(type).putAll(result);
  }

}
