/*
 * Binds a rules constant by passing its typed value through a new TypedValueBinder and setting
 * that typed value back on the constant.
 */
package com.torneno.ix.data.binders.datatype;

import com.torneno.ix.binding.UnresolvedException;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.rules.Constant;
import com.torneno.suiteapi.type.TypedValue;

public class RulesConstantBinder extends SimpleCustomBinder<Constant> {
    @Override
    public void bind(Constant constant, BindingMap bm, ServiceContext sc) throws UnresolvedException {
        TypedValue tv = constant.getTypedValue();
        TypedValueBinder tvBinder = new TypedValueBinder();
        tvBinder.bind(tv, bm, sc);
        constant.setTypedValue(tv);
    }
}
