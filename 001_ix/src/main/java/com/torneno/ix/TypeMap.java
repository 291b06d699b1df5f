package com.torneno.ix;

/**
 * 
 * @param <D> Object of type D entry in the map of haul class to D
 */
public interface TypeMap<D> {
  public <H extends Haul<I,U>, I, U> D get(Type<H,I,U> type);
}
