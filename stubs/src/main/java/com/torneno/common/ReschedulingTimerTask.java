/* Stand-in for the server platform (not part of ix): a timer task that runs execute() unless skipExecution(), then
 * schedules a fresh copy of itself (reinstantiate()) on the same timer after getNextExecutionDelayMs(), unless the timer
 * was cancelled meanwhile. */
package com.torneno.common;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

public abstract class ReschedulingTimerTask extends TimerTask {
  private final Timer timer;

  protected ReschedulingTimerTask(Timer timer) {
    this.timer = timer;
  }

  /** A copy for the next run, on the same timer. */
  protected ReschedulingTimerTask(ReschedulingTimerTask previous) {
    this.timer = previous.timer;
  }

  @Override
  public void run() {
    try {
      if (!skipExecution()) {
        long start = System.currentTimeMillis();
        execute();
        long took = System.currentTimeMillis() - start;
        if (took >= getLogExecutionTimeAtInfoThresholdMs()) {
          getLogger().info(getTimerTaskName() + " took " + took + " ms");
        }
      }
    } catch (Exception e) {
      getLogger().error(getTimerTaskName() + " failed", e);
    } finally {
      try {
        timer.schedule(reinstantiate(), getNextExecutionDelayMs());
      } catch (IllegalStateException e) {
        // the timer was cancelled (the host stops): no next run
      }
    }
  }

  protected abstract Logger getLogger();

  protected abstract String getTimerTaskName();

  protected abstract boolean skipExecution();

  protected abstract long getNextExecutionDelayMs();

  protected abstract long getLogExecutionTimeAtInfoThresholdMs();

  protected abstract void execute() throws Exception;

  protected abstract ReschedulingTimerTask reinstantiate();
}
