/* Stand-in for the server platform (not part of ix): whether a smart service's input must be given. */
package com.torneno.suiteapi.process.framework;

public enum Required {
  /**
   * This stub has only OPTIONAL; the platform's Required also has ALWAYS.
   */
  OPTIONAL
}
