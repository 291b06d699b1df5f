/* Stand-in for the server platform (not part of ix): a write that failed and why. */
package com.appian.dl.repo;

public class FailedMod<D, V, R> {
  private final ModUpsert<D, V, R> mod;
  private final ErrorMetadata error;

  public FailedMod(ModUpsert<D, V, R> mod, ErrorMetadata error) {
    this.mod = mod;
    this.error = error;
  }

  public ModUpsert<D, V, R> getMod() {
    return mod;
  }

  public ErrorMetadata getError() {
    return error;
  }

  @Override
  public String toString() {
    return mod + ": " + error;
  }
}
