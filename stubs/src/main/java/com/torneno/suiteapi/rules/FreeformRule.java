/* Stand-in for the server platform (not part of ix): an expression rule. Its definition is the "definition" attribute;
 * the ix FreeformRuleBinder binds the references in it. */
package com.torneno.suiteapi.rules;

import com.torneno.ix.binding.BreadcrumbText;
import com.torneno.ix.data.binders.FreeformRuleBinder;
import com.torneno.ix.refs.ComplexForeignKey;
import com.torneno.ix.refs.ForeignKeyCustomBinder;
import com.torneno.ix.xml.adapters.NamedTypedValueAdapter;
import com.torneno.suiteapi.type.NamedTypedValue;

import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@ComplexForeignKey(nullable = true, breadcrumb = BreadcrumbText.SKIP)
@ForeignKeyCustomBinder(binder = FreeformRuleBinder.class)
public class FreeformRule extends Rule {
  private static final String DEFINITION = "definition";
  private static final String PREFERRED_EDITOR = "preferredEditor";

  private NamedTypedValue[] params;

  public FreeformRule() {
    super(SUBTYPE_RULE_FREEFORM);
  }

  @XmlTransient
  public String getDefinition() {
    return (String) getAttributes().get(DEFINITION);
  }

  public void setDefinition(String definition) {
    getAttributes().put(DEFINITION, definition);
  }

  /** The rule's inputs. */
  @XmlAnyElement
  @XmlJavaTypeAdapter(NamedTypedValueAdapter.class)
  public NamedTypedValue[] getParams() {
    return params;
  }

  public void setParams(NamedTypedValue[] params) {
    this.params = params;
  }

  /** The designer the rule is edited with: "legacy" (expression editor) unless the attribute names another. */
  public String getPreferredEditor() {
    Object editor = getAttributes().get(PREFERRED_EDITOR);
    return editor == null ? "legacy" : (String) editor;
  }
}
