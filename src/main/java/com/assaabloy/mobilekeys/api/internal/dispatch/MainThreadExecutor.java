/*
 * Runs submitted tasks asynchronously on the main thread through one Handler on the main looper,
 * shared by all instances.
 */
package com.assaabloy.mobilekeys.api.internal.dispatch;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public final class MainThreadExecutor implements Executor {
  private static final Handler handler = new Handler(Looper.getMainLooper());

  @Override
  public final void execute(Runnable runnable)  {
    handler.post(runnable);
  }
}
