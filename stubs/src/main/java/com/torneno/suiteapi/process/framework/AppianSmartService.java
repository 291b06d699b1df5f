/* Stand-in for the server platform (not part of ix): a node of a process model that the process engine runs. */
package com.torneno.suiteapi.process.framework;

import com.torneno.suiteapi.process.exceptions.SmartServiceException;

public abstract class AppianSmartService {
  /** Called by the engine once the inputs are set. */
  public abstract void run() throws SmartServiceException;

  public void onSave(MessageContainer messages) {
  }

  public void validate(MessageContainer messages) {
  }
}
