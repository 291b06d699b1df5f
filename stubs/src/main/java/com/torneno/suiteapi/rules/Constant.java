/* Stand-in for the server platform (not part of ix): a constant (a typed value); the ix RulesConstantBinder binds the
 * references in its value. */
package com.torneno.suiteapi.rules;

import com.torneno.ix.binding.BreadcrumbText;
import com.torneno.ix.data.binders.datatype.RulesConstantBinder;
import com.torneno.ix.refs.ComplexForeignKey;
import com.torneno.ix.refs.ForeignKeyCustomBinder;
import com.torneno.ix.xml.adapters.TypedValueAdapter;
import com.torneno.suiteapi.type.TypedValue;

import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@ComplexForeignKey(nullable = true, breadcrumb = BreadcrumbText.SKIP)
@ForeignKeyCustomBinder(binder = RulesConstantBinder.class)
public class Constant extends Rule {
  private TypedValue typedValue;

  public Constant() {
    super(SUBTYPE_RULE_CONSTANT);
  }

  @XmlAnyElement
  @XmlJavaTypeAdapter(TypedValueAdapter.class)
  public TypedValue getTypedValue() {
    return typedValue;
  }

  public void setTypedValue(TypedValue typedValue) {
    this.typedValue = typedValue;
  }
}
