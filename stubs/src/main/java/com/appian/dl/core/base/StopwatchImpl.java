/* Stand-in for the server platform (not part of ix): a stopwatch over Guava's. */
package com.appian.dl.core.base;

import java.util.concurrent.TimeUnit;

public final class StopwatchImpl implements Stopwatch {
  private final com.google.common.base.Stopwatch sw;

  private StopwatchImpl(com.google.common.base.Stopwatch sw) {
    this.sw = sw;
  }

  public static Stopwatch createStarted() {
    return new StopwatchImpl(com.google.common.base.Stopwatch.createStarted());
  }

  public static Stopwatch createUnstarted() {
    return new StopwatchImpl(com.google.common.base.Stopwatch.createUnstarted());
  }

  @Override
  public Stopwatch start() {
    sw.start();
    return this;
  }

  @Override
  public Stopwatch stop() {
    sw.stop();
    return this;
  }

  @Override
  public long elapsed(TimeUnit unit) {
    return sw.elapsed(unit);
  }

  @Override
  public long elapsedMs() {
    return sw.elapsed(TimeUnit.MILLISECONDS);
  }

  @Override
  public String toString() {
    return sw.toString();
  }
}
