package com.torneno.ix.binding;

import com.torneno.ix.GlobalIdMap;
import com.torneno.ix.Haul;
import com.torneno.ix.Type;

public interface ImportBindingMap {
  /**
   * @return binding
   */
  public <H extends Haul<I, U>, I, U> Binding<U, I> get(Type<H, I, U> type);

  /**
   * @param uuids global ids
   * @return global bindings
   */
  public GlobalBindingMap bind(GlobalIdMap uuids);

}
