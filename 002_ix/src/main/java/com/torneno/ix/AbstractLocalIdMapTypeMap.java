package com.torneno.ix;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Subclass of {@link AbstractMapTypeMap} that delegates to an implementation of a detail {@link Map} type.
 *
 * @param <D> The detail type of the {@link Map} that this {@link AbstractMapTypeMap} delegates to.
 */
public abstract class AbstractLocalIdMapTypeMap<D> extends AbstractMapTypeMap<Map<?, ? extends D>> {

  @Override
  public <H extends Haul<I,U>,I,U> Map<I,D> get(Type<H,I,U> type){
    return (Map<I, D>)super.get(type);
  }
  
  @Override
  protected abstract <H extends Haul<I, U>, I, U> Map<I, ? extends D> createInstance(Type<H, I, U> type);

  public LocalIdMap getLocalIdMap() {
    return new LocalIdMap() {
      @Override
      protected <H extends Haul<I, U>, I, U> Set<I> createInstance(Type<H, I, U> type) {
        return new LinkedHashSet<I>(AbstractLocalIdMapTypeMap.this.get(type).keySet());
      }
    };
  }
  
  public void removeAll(LocalIdMap toRemove) {
    for (Type<?, ?, ?> type: Type.ALL_TYPES) {
      get(type).keySet().removeAll(toRemove.get(type));
    }
  }  

  public void putAll(AbstractLocalIdMapTypeMap<D> other) {
    for (Type<?, ?, ?> type: Type.ALL_TYPES) {
      safePutAll(type, other);
    }   
  }  
  
  private <H extends Haul<I, U>, I, U> void safePutAll(Type<H, I, U> type, AbstractLocalIdMapTypeMap<D> other) {
    get(type).putAll(other.get(type));
  } 
}
