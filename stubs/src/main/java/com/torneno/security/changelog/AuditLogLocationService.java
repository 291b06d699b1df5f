/* Stand-in for the server platform (not part of ix): the location (part of the product) that the audit log records for
 * the changes a thread makes; the location holds while an action runs. */
package com.torneno.security.changelog;

import java.util.concurrent.Callable;

public final class AuditLogLocationService {
  private static final ThreadLocal<Location> CURRENT = new ThreadLocal<>();

  public enum Location {
    IMPORT,
    IMPORT_CREATE,
    IMPORT_INCOMPLETE
  }

  /** An action that may throw. */
  public interface Action {
    void run() throws Exception;
  }

  private AuditLogLocationService() {
  }

  public static void runWithLocation(Location location, Action action) throws Exception {
    callWithLocation(location, () -> {
      action.run();
      return null;
    });
  }

  public static <T> T callWithLocation(Location location, Callable<T> action) throws Exception {
    Location previous = CURRENT.get();
    CURRENT.set(location);
    try {
      return action.call();
    } finally {
      CURRENT.set(previous);
    }
  }
}
