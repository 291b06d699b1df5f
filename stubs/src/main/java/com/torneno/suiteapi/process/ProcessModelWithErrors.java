/* Stand-in for the server platform (not part of ix): the outcome of publishing a process model. */
package com.torneno.suiteapi.process;

import com.torneno.suiteapi.common.ResultList;

public class ProcessModelWithErrors {
  private final boolean published;
  private final String[] invalidUsers;
  private final String[] errorsAndWarnings;
  private final ResultList unpublishableChildren;

  public ProcessModelWithErrors(boolean published, String[] invalidUsers, String[] errorsAndWarnings,
      ResultList unpublishableChildren) {
    this.published = published;
    this.invalidUsers = invalidUsers;
    this.errorsAndWarnings = errorsAndWarnings;
    this.unpublishableChildren = unpublishableChildren;
  }

  public boolean isPublished() {
    return published;
  }

  public String[] getInvalidUsers() {
    return invalidUsers;
  }

  public String[] getErrorsAndWarnings() {
    return errorsAndWarnings;
  }

  public ResultList getUnpublishableChildren() {
    return unpublishableChildren;
  }
}
