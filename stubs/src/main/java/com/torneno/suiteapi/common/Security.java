/* Stand-in for the server platform (not part of ix): the security of a process model or folder; the native form is
 * a ProcessRoleMap. */
package com.torneno.suiteapi.common;

import java.io.Serializable;

public class Security implements Serializable {
  private Object nativeSecurity;

  public Object getNative() {
    return nativeSecurity;
  }

  public void setNative(Object nativeSecurity) {
    this.nativeSecurity = nativeSecurity;
  }
}
