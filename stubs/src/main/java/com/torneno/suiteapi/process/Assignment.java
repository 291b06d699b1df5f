/* Stand-in for the server platform (not part of ix): who a node's task is assigned to. */
package com.torneno.suiteapi.process;

import com.torneno.ix.binding.BreadcrumbText;
import com.torneno.ix.data.binders.AssigneeBinder;
import com.torneno.ix.refs.ComplexForeignKey;
import com.torneno.ix.refs.ForeignKeyCustomBinder;
import com.torneno.ix.refs.HasForeignKeys;

import java.io.Serializable;

public class Assignment implements Serializable {
  private Assignee[] assignees = {};

  @HasForeignKeys(breadcrumb = BreadcrumbText.SKIP)
  public Assignee[] getAssignees() {
    return assignees;
  }

  public void setAssignees(Assignee[] assignees) {
    this.assignees = assignees;
  }

  /** One assignee: a user (type 4, value the username) or a group (type 5, value the group id). */
  @ComplexForeignKey(nullable = false, breadcrumb = BreadcrumbText.SKIP)
  @ForeignKeyCustomBinder(binder = AssigneeBinder.class)
  public static class Assignee implements Serializable {
    private Long type;
    private Object value;

    public Long getType() {
      return type;
    }

    public void setType(Long type) {
      this.type = type;
    }

    public Object getValue() {
      return value;
    }

    public void setValue(Object value) {
      this.value = value;
    }
  }
}
