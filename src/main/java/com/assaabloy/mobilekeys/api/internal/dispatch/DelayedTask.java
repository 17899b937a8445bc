/*
 * Wraps a callback in a Runnable. When run while pending, it hands result to the callback, then
 * either reposts itself after delay through the scheduler or clears pending, depending on
 * repeating.
 */
package com.assaabloy.mobilekeys.api.internal.dispatch;

public final class DelayedTask<TCallbackObject> implements Runnable {
  public final TaskScheduler scheduler;
  public final long delay;

  private final ResultCallback<TCallbackObject> callback;
  private final boolean repeating;

  public TCallbackObject result;
  public boolean pending;

  public DelayedTask(TaskScheduler scheduler, ResultCallback<TCallbackObject> callback, long delay) {
    this(scheduler, callback, delay, false);
  }
  
  public DelayedTask(TaskScheduler scheduler, ResultCallback<TCallbackObject> callback, long delay, boolean repeating) {
    this.scheduler = scheduler;
    this.delay = delay;
    this.callback = callback;
    this.repeating = repeating;

    // pending starts false, so run does nothing until a caller sets it.
    pending = false;
  }

  // The names that ScanResultCache uses for the same fields
  public boolean isScheduled() {
    return pending;
  }

  public void setScheduled(boolean scheduled) {
    pending = scheduled;
  }

  public long getDelayMs() {
    return delay;
  }

  public TCallbackObject getLastRun() {
    return result;
  }

  public void setLastRun(TCallbackObject lastRun) {
    result = lastRun;
  }

  @Override
  public final void run() {
    // With repeating false, as the three-argument constructor sets, every run reposts itself and
    // keeps pending true. It keeps firing until pending is cleared or the scheduler drops it.
    if (pending) {
      callback.onResult(result);
      // Reschedules itself unless the flag is set
      if (!repeating) {
        scheduler.postDelayed(this, delay);
        pending = true;
        return;
      }
      pending = false;
    }
  }
}
