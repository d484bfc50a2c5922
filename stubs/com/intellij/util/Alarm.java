// Stand-in for the host platform's Alarm: delayed requests on a shared daemon scheduler, cancelled when the alarm is disposed.
package com.intellij.util;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class Alarm implements Disposable {
  private static final ScheduledExecutorService ourScheduler = Executors.newScheduledThreadPool(2, r -> {
    Thread thread = new Thread(r, "Alarm pool");
    thread.setDaemon(true);
    return thread;
  });

  /**
   * Only the pooled option exists here; the platform's Alarm.ThreadToUse also has a Swing-thread
   * option.
   */
  public enum ThreadToUse { POOLED_THREAD }

  private final List<Future<?>> myRequests = new ArrayList<>();
  private boolean myDisposed;

  public Alarm(@NotNull ThreadToUse threadToUse, @Nullable Disposable parent) {
    if (parent != null) Disposer.register(parent, this);
  }

  public synchronized void addRequest(@NotNull Runnable request, long delayMillis) {
    if (myDisposed) return;
    myRequests.removeIf(Future::isDone);
    myRequests.add(ourScheduler.schedule(request, delayMillis, TimeUnit.MILLISECONDS));
  }

  public synchronized int cancelAllRequests() {
    int count = 0;
    for (Future<?> request : myRequests) {
      if (request.cancel(false)) count++;
    }
    myRequests.clear();
    return count;
  }

  @Override
  public synchronized void dispose() {
    myDisposed = true;
    cancelAllRequests();
  }
}
