/*
 * Wraps an UnresolvedException in an Error, so it can propagate without being declared. The
 * wrapped exception stays available through the getter, and toString returns its text.
 */
package com.torneno.ix.binding;

/**
 * Unchecked wrapper around an {@link UnresolvedException}.
 */
public final class UnresolvedError extends Error {

  private final UnresolvedException unresolvedException;

  public UnresolvedError(UnresolvedException unresolvedException) {
    this.unresolvedException = unresolvedException;
  }

  public UnresolvedException getUnresolvedException() {
    return unresolvedException;
  }

  public String toString() {
    return unresolvedException.toString();
  }
}
