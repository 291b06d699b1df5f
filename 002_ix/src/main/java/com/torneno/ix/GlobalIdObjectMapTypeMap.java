/*
 * Creates an empty map from a type's U keys to Object values for a given Type.
 */
package com.torneno.ix;

import java.util.LinkedHashMap;
import java.util.Map;

public class GlobalIdObjectMapTypeMap extends AbstractGlobalIdMapTypeMap<Object>
{

  @Override
  protected <H extends Haul<I, U>, I, U> Map<U, Object> createInstance(Type<H, I, U> type)
  {
    // LinkedHashMap keeps iteration in insertion order.
    return new LinkedHashMap<U, Object>();
  }
}
