/*
 * Schedules one delayed action against a data source's connection, with the timeout, the enabled
 * check and the action supplied by an ActionDescriptor. launch records the activity time and arms
 * the alarm for the full timeout. When the alarm fires, RequestProducer passes the work to
 * ConnectionHolder.runAsync. There the action runs only if no later launch has happened; otherwise
 * the timer is rescheduled for the time that is left. One busy flag serializes scheduling and
 * hand-off.
 */
package com.intellij.database.console;

import com.intellij.database.dataSource.DatabaseConnection;
import com.intellij.database.dataSource.LocalDataSource;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.util.Alarm;

import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ConnectionTimer implements ConnectionTimerLauncher, Disposable {
  /**
   * Floor for a recomputed delay, so a request whose time has nearly or fully run out still waits
   * one second instead of firing at once.
   */
  private static final long MIN_TIMEOUT_MS = 1000L;
  /**
   * A delay of zero means the timer is off, and pushRequest schedules nothing.
   */
  private static final long UNDEFINED = 0;
  private final AtomicBoolean myBusy;
  private final Alarm myAlarm;
  private final Project myProject;
  private final LocalDataSource myDataSource;
  private final ConnectionHolder myConnectionHolder;
  private final ActionDescriptor myActionDescriptor;
  /**
   * Time of the last launch in epoch millis, written and read across pool threads; each
   * RequestProducer captures the value current when it was created.
   */
  private volatile long myLastActivity;

  public ConnectionTimer(@NotNull Project project,
                         @NotNull LocalDataSource dataSource,
                         @NotNull ConnectionHolder connectionHolder,
                         @NotNull ActionDescriptor descriptor,
                         @NotNull Disposable parent) {
    myProject = project;
    myDataSource = dataSource;
    myConnectionHolder = connectionHolder;
    myActionDescriptor = descriptor;
    // The alarm takes this timer as its parent, and the timer is registered under the caller's
    // parent, so disposing that parent also cancels the alarm.
    myAlarm = new Alarm(Alarm.ThreadToUse.POOLED_THREAD, this);
    myBusy = new AtomicBoolean();

    Disposer.register(parent, this);
  }

  @Override
  public void launch() {
    myLastActivity = System.currentTimeMillis();
    pushRequest(getTimeout());
  }

  @Override
  public void relaunch() {
    // Keeps the old activity time, so the new delay covers only what remains of the timeout.
    pushRequest(computeDelay(myLastActivity));
  }

  @Override
  public @NotNull LocalDataSource getDataSource() {
    return myDataSource;
  }

  @Override
  public @NotNull Project getProject() {
    return myProject;
  }

  @Override
  public @Nullable DatabaseConnection getConnection() {
    return myConnectionHolder.getConnection();
  }

  @Override
  public boolean destroyConnection() {
    return myConnectionHolder.close();
  }

  @Override
  public void dispose() {
  }

  private long lastActivityTime() {
    return myLastActivity;
  }

  private boolean acquire() {
    return myBusy.compareAndSet(false, true);
  }

  private void release() {
    myBusy.set(false);
  }

  private class RequestProducer implements Runnable {
    private final long myCreationTime;

    RequestProducer(long creationTime) {
      myCreationTime = creationTime;
    }

    @Override
    public void run() {
      // The busy flag taken here stays held until performAction releases it, so any pushRequest in
      // the meantime returns without scheduling.
      if (myActionDescriptor.isEnabled(ConnectionTimer.this) && acquire()) {
        Runnable action = myActionDescriptor.action(ConnectionTimer.this);
        myConnectionHolder.runAsync(() -> performAction(action));
      }
    }

    protected void performAction(@NotNull Runnable action) {
      release();
      if (myActionDescriptor.isEnabled(ConnectionTimer.this)) {
        long lastActivityTime = lastActivityTime();

        // A later launch changed myLastActivity, so this request is stale and the timer is
        // rescheduled from the newer activity.
        if (myCreationTime != lastActivityTime) {
          relaunch();
        }
        else {
          action.run();
        }
      }
    }
  }

  /**
   * With a 30000 ms timeout and 12000 ms spent, the delay is 18000; with 29500 ms spent it is 500,
   * which is raised to 1000.
   */
  private long computeDelay(long lastActivityTime) {
    final long timeout = getTimeout();

    if (timeout == UNDEFINED) return UNDEFINED;

    final long timeSpent = System.currentTimeMillis() - lastActivityTime;

    return Math.max(MIN_TIMEOUT_MS, timeout - timeSpent);
  }

  private long getTimeout() {
    // A negative descriptor timeout becomes 0, which equals UNDEFINED and disables scheduling.
    return Math.max(0, myActionDescriptor.getTimeout(this));
  }

  private void pushRequest(long delay) {
    // If another thread holds the busy flag, this request is dropped, not queued.
    if (delay == UNDEFINED || !myActionDescriptor.isEnabled(this) || !acquire()) {
      return;
    }
    try {
      // Cancelling first leaves at most one pending request per timer.
      myAlarm.cancelAllRequests();
      myAlarm.addRequest(new RequestProducer(myLastActivity), delay);
    }
    finally {
      release();
    }
  }

  @ApiStatus.Internal
  public interface ActionDescriptor {
    long getTimeout(@NotNull ConnectionTimerLauncher launcher);

    boolean isEnabled(@NotNull ConnectionTimerLauncher launcher);

    @NotNull Runnable action(@NotNull ConnectionTimerLauncher launcher);
  }

  /**
   * Lets one holder be shared by several timers for running work, closing the connection and
   * reading it.
   */
  interface ConnectionHolder {
    void runAsync(@NotNull Runnable runnable);

    boolean close();

    @Nullable DatabaseConnection getConnection();
  }
}
