/* Stand-in for the server platform (not part of ix): the membership rule of a group, a list of conditions. */
package com.torneno.suiteapi.personalization;

import com.torneno.ix.binding.BreadcrumbText;
import com.torneno.ix.refs.HasForeignKeys;

import java.io.Serializable;
import java.util.Arrays;

public class RuleSet implements Serializable {
  private Long groupId;
  private Expression[] expressions = new Expression[0];

  public Long getGroupId() {
    return groupId;
  }

  public void setGroupId(Long groupId) {
    this.groupId = groupId;
  }

  @HasForeignKeys(breadcrumb = BreadcrumbText.SKIP)
  public Expression[] getExpressions() {
    return expressions;
  }

  public void setExpressions(Expression[] expressions) {
    this.expressions = expressions;
  }

  @Override
  public String toString() {
    return "RuleSet[group=" + groupId + ", " + Arrays.toString(expressions) + "]";
  }
}
