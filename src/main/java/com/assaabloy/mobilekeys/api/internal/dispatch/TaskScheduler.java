/*
 * Contract for posting, delaying, removing and cancelling runnables, each reporting success.
 */
package com.assaabloy.mobilekeys.api.internal.dispatch;

public interface TaskScheduler {
  boolean post(Runnable runnable);
  boolean postDelayed(Runnable runnable, long delay);
  boolean remove(Runnable runnable);

  boolean cancel(Runnable task);
}
