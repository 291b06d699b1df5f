/* Stand-in for the server platform (not part of ix): an element of a node's form; its settings are a JSON text ("extra"). */
package com.torneno.suiteapi.process.forms;

import com.torneno.ix.binding.BreadcrumbText;
import com.torneno.ix.data.binders.datatype.FormElementBinder;
import com.torneno.ix.refs.ComplexForeignKey;
import com.torneno.ix.refs.ForeignKeyCustomBinder;

import java.io.Serializable;

@ComplexForeignKey(nullable = false, breadcrumb = BreadcrumbText.SKIP)
@ForeignKeyCustomBinder(binder = FormElementBinder.class)
public class FormElement implements Serializable {
  private String name;
  private String label;
  private String extra;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getLabel() {
    return label;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public String getExtra() {
    return extra;
  }

  public void setExtra(String extra) {
    this.extra = extra;
  }
}
