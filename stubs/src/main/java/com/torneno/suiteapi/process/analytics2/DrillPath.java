/* Stand-in for the server platform (not part of ix): a drill path of a process report; the ix DrillPathBinder binds the
 * references in its expression. */
package com.torneno.suiteapi.process.analytics2;

import com.torneno.ix.binding.BreadcrumbText;
import com.torneno.ix.data.binders.DrillPathBinder;
import com.torneno.ix.refs.ComplexForeignKey;
import com.torneno.ix.refs.ForeignKeyCustomBinder;

import java.io.Serializable;

@ComplexForeignKey(nullable = true, breadcrumb = BreadcrumbText.SKIP)
@ForeignKeyCustomBinder(binder = DrillPathBinder.class)
public class DrillPath implements Serializable {
  private String expression;

  public String getExpression() {
    return expression;
  }

  public void setExpression(String expression) {
    this.expression = expression;
  }
}
