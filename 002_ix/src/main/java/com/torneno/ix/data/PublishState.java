/*
 * Records, per uuid, whether an item was published; reading a uuid that was never recorded throws
 * instead of returning a default.
 */
package com.torneno.ix.data;

import java.util.HashMap;
import java.util.Map;

class PublishState {
  /**
   * Keyed by uuid; setting the same uuid again overwrites the earlier flag.
   */
  private final Map<String, Boolean> uuidToIsPublished = new HashMap<String, Boolean>();

  public void setPublished(final String uuid, final boolean isPublished) {
    uuidToIsPublished.put(uuid, isPublished);
  }

  public boolean isPublished(final String uuid) {
    // A missing entry gives null, and the method throws IllegalStateException here rather than
    // letting unboxing fail with a NullPointerException.
    if (uuidToIsPublished.get(uuid) == null) {
      throw new IllegalStateException("isPublished flag not saved for the given uuid: " + uuid);
    } else {
      return uuidToIsPublished.get(uuid);
    }
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append("PublishState[").append(uuidToIsPublished).append("]");
    return sb.toString();
  }
}
