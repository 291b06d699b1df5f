/* Stand-in for the server platform (not part of ix): a stopwatch. */
package com.appian.dl.core.base;

import java.util.concurrent.TimeUnit;

public interface Stopwatch {
  Stopwatch start();

  Stopwatch stop();

  long elapsed(TimeUnit unit);

  long elapsedMs();
}
