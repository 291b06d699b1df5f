/* Stand-in for the server platform (not part of ix): an object (document, folder, ...) attached to a process model or node. */
package com.torneno.suiteapi.process;

import com.torneno.ix.binding.BreadcrumbText;
import com.torneno.ix.refs.HasForeignKeys;
import com.torneno.suiteapi.common.LocalObject;

import java.io.Serializable;

public class Attachment implements Serializable {
  private LocalObject attachedObject;
  private String attachedBy;

  @HasForeignKeys(breadcrumb = BreadcrumbText.SKIP)
  public LocalObject getAttachedObject() {
    return attachedObject;
  }

  public void setAttachedObject(LocalObject attachedObject) {
    this.attachedObject = attachedObject;
  }

  public String getAttachedBy() {
    return attachedBy;
  }

  public void setAttachedBy(String attachedBy) {
    this.attachedBy = attachedBy;
  }
}
