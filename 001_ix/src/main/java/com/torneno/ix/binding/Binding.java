package com.torneno.ix.binding;

import java.util.Collection;
import java.util.Map;

/**
 * 
 * Binds X to Y
 */
public interface Binding<X, Y> {

  /**
   * Translates one id into a different id. Only use this method if you expect
   * the id to be translated.
   * 
   * @param id local id
   * @return global id
   * @throws UnresolvedException if unable to resolve the global id
   */
  Y bind(X id) throws UnresolvedException;

  /**
   * Translates one id into a different id. Only use this method if you expect
   * the id to be translated.
   * 
   * @param id local id
   * @return global id
   * @throws UnresolvedException if unable to resolve the global id
   */
  Y bindNotNull(X id) throws UnresolvedException;

  /**
   * @return map of local ids to global ids
   */
  Map<X, Y> bind(Collection<X> ids);

  /**
   * @return map of local ids to global ids
   */
  Map<X, Y> bindNotNull(Collection<X> ids);

}
