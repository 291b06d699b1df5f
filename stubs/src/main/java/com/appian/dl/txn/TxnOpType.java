/* Stand-in for the server platform (not part of ix): what a transaction did to an object. */
package com.appian.dl.txn;

public enum TxnOpType {
  UPSERT, DELETE
}
