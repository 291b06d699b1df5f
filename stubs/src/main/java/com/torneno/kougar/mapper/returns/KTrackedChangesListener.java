/* Stand-in for the server platform (not part of ix): told of every K transaction that changed tracked objects. */
package com.torneno.kougar.mapper.returns;

public interface KTrackedChangesListener {
  void onTrackedChange(KTxnMetadata[] txns, Object returnValue);
}
