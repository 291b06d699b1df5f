/* Stand-in for the server platform (not part of ix): measures the time since it was made. */
package com.torneno.common.monitoring;

public class Stopwatch {
  private final long startNanos = System.nanoTime();

  /** The milliseconds since the stopwatch was made. */
  public long stopGetTimeMs() {
    return (System.nanoTime() - startNanos) / 1_000_000L;
  }
}
