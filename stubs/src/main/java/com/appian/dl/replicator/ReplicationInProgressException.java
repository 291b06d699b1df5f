/* Stand-in for the server platform (not part of ix): another holder replicates the source. */
package com.appian.dl.replicator;

public class ReplicationInProgressException extends Exception {
  public ReplicationInProgressException(String message) {
    super(message);
  }
}
