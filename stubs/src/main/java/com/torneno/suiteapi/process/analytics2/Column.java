/* Stand-in for the server platform (not part of ix): a column of a process report; the ix ReportColumnBinder binds the
 * references in its expression. */
package com.torneno.suiteapi.process.analytics2;

import com.torneno.ix.binding.BreadcrumbText;
import com.torneno.ix.data.binders.ReportColumnBinder;
import com.torneno.ix.refs.ComplexForeignKey;
import com.torneno.ix.refs.ForeignKeyCustomBinder;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlType;

@XmlType(propOrder = {"name", "expression"})
@ComplexForeignKey(nullable = true, breadcrumb = BreadcrumbText.SKIP)
@ForeignKeyCustomBinder(binder = ReportColumnBinder.class)
public class Column implements Serializable {
  private String name;
  private String expression;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getExpression() {
    return expression;
  }

  public void setExpression(String expression) {
    this.expression = expression;
  }
}
