/* Stand-in for the server platform (not part of ix): the transactions asked for are no longer kept. */
package com.appian.dl.txn;

public class TxnIdOutOfTrackedRangeException extends Exception {
  public TxnIdOutOfTrackedRangeException(String message) {
    super(message);
  }
}
