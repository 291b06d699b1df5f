/*
 * Binds and extracts references for rule constants by handing each constant's typed value to a
 * newly created TypedValueBinder.
 */
package com.torneno.ix.data.binders.datatype;

import com.torneno.ix.binding.ExtractReferencesContext;
import com.torneno.ix.binding.ReferenceContext;
import com.torneno.ix.binding.UnresolvedException;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.rules.Constant;
import com.torneno.suiteapi.type.TypedValue;

public class RulesConstantBinder extends SimpleCustomBinder<Constant>{

  @Override
  public void bindRefs(Constant constant, ReferenceContext md, BindingMap bm, ServiceContext sc) throws UnresolvedException {
    TypedValue tv = constant.getTypedValue();
    TypedValueBinder tvBinder = new TypedValueBinder<>();
    tvBinder.bindRefs(tv, md, bm, sc);
    // The typed value is set back on the constant after binding, so the constant holds the value
    // as it stands once binding is done.
    constant.setTypedValue(tv);
  }

  @Override
  public void extractReferences(Constant constant, ReferenceContext md, ExtractReferencesContext ctx) {
    TypedValue tv = constant.getTypedValue();
    TypedValueBinder tvBinder = new TypedValueBinder<>();
    // Extraction only reads the typed value and sets nothing back on the constant.
    tvBinder.extractReferences(tv, md, ctx);
  }
}
