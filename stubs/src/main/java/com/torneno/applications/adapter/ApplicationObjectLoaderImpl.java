/* Stand-in for the server platform (not part of ix): loads objects through the adapters of their types. */
package com.torneno.applications.adapter;

import com.torneno.services.ServiceContext;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.type.TypedValue;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class ApplicationObjectLoaderImpl implements ApplicationObjectLoader {
  private final ServiceContextProvider serviceContextProvider;

  public ApplicationObjectLoaderImpl(ServiceContextProvider serviceContextProvider) {
    this.serviceContextProvider = serviceContextProvider;
  }

  @Override
  public Map<TypedValue, ApplicationAssociatedObject> getApplicationAssociatedObjectsAsMap(Set<TypedValue> values) {
    ServiceContext sc = serviceContextProvider.get();
    Map<TypedValue, ApplicationAssociatedObject> objects = new LinkedHashMap<>();
    for (TypedValue value : values) {
      Long type = value.getInstanceType();
      Class<? extends AppianObjectAdapter<?>> adapterClass;
      try {
        adapterClass = AppianObjectAdapterResolver.getAdapterClass(type, ServiceLocator.getTypeService(sc));
      } catch (IllegalArgumentException e) {
        continue;
      }
      ApplicationAssociatedObject object =
          AppianObjectAdapterResolver.newInstance(adapterClass, sc, new Long[] {type}).getAssociatedObject(value.getValue());
      if (object != null) {
        objects.put(value, object);
      }
    }
    return objects;
  }
}
