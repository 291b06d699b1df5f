package com.torneno.ix.graph;

import com.torneno.ix.AbstractMapTypeMap;
import com.torneno.ix.Haul;
import com.torneno.ix.Type;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * TypeMap implementation that stores haul items as Ids in an insertion-ordered map per type.  The corresponding Id contains
 * uuids in addition to the native ids.
 */
public class IdTypeMap extends AbstractMapTypeMap<Map<Object, Id>> {
  
  @Override
  protected <H extends Haul<I, U>, I, U> Map<Object, Id> createInstance(Type<H,I,U> type) {
    return new LinkedHashMap<Object, Id>();
  }

}
