package com.torneno.ix.binding;

import com.torneno.ix.Haul;
import com.torneno.ix.LocalIdMap;
import com.torneno.ix.Type;

public interface ExportBindingMap {

  /**
   * @return binding
   */
  public <H extends Haul<I, U>, I, U> Binding<I, U> get(Type<H, I, U> type);

  /**
   * @param ids local ids
   * @return local bindings
   */
  public LocalBindingMap bind(LocalIdMap ids);

}
