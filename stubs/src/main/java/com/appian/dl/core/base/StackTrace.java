/* Stand-in for the server platform (not part of ix): a throwable that only carries the current stack for logging. */
package com.appian.dl.core.base;

public class StackTrace extends Throwable {
  public StackTrace() {
    super("stack trace");
  }
}
