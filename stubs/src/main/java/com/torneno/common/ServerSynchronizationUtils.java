/* Stand-in for the server platform (not part of ix): waits until design changes (rules) have reached every server of
 * the cluster. The stand-in host is one process whose services see every change at once, so there is nothing to wait for. */
package com.torneno.common;

public final class ServerSynchronizationUtils implements AutoCloseable {
  private ServerSynchronizationUtils() {
  }

  /** Opens a scope in which the servers are synchronized at most once. */
  public static ServerSynchronizationUtils onlyOnce() {
    return new ServerSynchronizationUtils();
  }

  public static void synchronize() {
  }

  public static void designWaitForRulePropagation() {
  }

  @Override
  public void close() {
  }
}
