/*
 * Runs two ConnectionTimers on one JdbcEngine, one built with KeepAliveActionDescriptor and one
 * with AutoDisconnectActionDescriptor, and both share a holder that routes their work through the
 * engine. The timers and the message bus subscription are both disposed with the engine. restart
 * launches both timers, which resets their activity time. A listener relaunches a timer when its
 * data source setting or timeout changes and the setting is on.
 */
package com.intellij.database.console;

import com.intellij.database.dataSource.DatabaseConnection;
import com.intellij.database.dataSource.LocalDataSource;
import com.intellij.database.psi.DbDataSource;
import com.intellij.database.psi.DbPsiFacade;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class EngineConnectionWatcher {
  private final ConnectionTimer myKeepAliveTimer;
  private final ConnectionTimer myAutoDisconnectTimer;

  public EngineConnectionWatcher(@NotNull Project project, @NotNull LocalDataSource dataSource, @NotNull JdbcEngine engine) {
    MyConnectionHolder connectionHolder = new MyConnectionHolder(engine);
    myKeepAliveTimer = new ConnectionTimer(project, dataSource, connectionHolder, new KeepAliveActionDescriptor(), engine);
    myAutoDisconnectTimer = new ConnectionTimer(project, dataSource, connectionHolder, new AutoDisconnectActionDescriptor(), engine);
    project.getMessageBus().connect(engine).subscribe(DbPsiFacade.TOPIC, new MyListener(dataSource));
  }

  public void restart() {
    myKeepAliveTimer.launch();
    myAutoDisconnectTimer.launch();
  }

  private class MyListener implements DbPsiFacade.Listener {
    private final LocalDataSource myDataSource;
    /**
     * These hold the settings last seen. The listener hears every DbPsiFacade change, so it
     * compares against them to react only to real changes of this data source.
     */
    private boolean myKeepAlive;
    private boolean myAutoClose;
    private int myAutoCloseTimeout;
    private int myKeepAliveTimeout;

    MyListener(@NotNull LocalDataSource dataSource) {
      myKeepAlive = dataSource.isKeepAlive();
      myAutoClose = dataSource.isAutoClose();
      myAutoCloseTimeout = dataSource.getAutoCloseTimeout();
      myKeepAliveTimeout = dataSource.getKeepAliveTimeout();
      myDataSource = dataSource;
    }

    @Override
    public void onChanged(@Nullable DbDataSource source) {
      if (myKeepAlive != myDataSource.isKeepAlive() || myKeepAliveTimeout != myDataSource.getKeepAliveTimeout()) {
        myKeepAlive = myDataSource.isKeepAlive();
        myKeepAliveTimeout = myDataSource.getKeepAliveTimeout();
        // relaunch keeps the activity time from the last restart and recomputes only the delay
        // with the new timeout; turning the setting off reschedules nothing here.
        if (myKeepAlive) myKeepAliveTimer.relaunch();
      }
      if (myAutoClose != myDataSource.isAutoClose() || myAutoCloseTimeout != myDataSource.getAutoCloseTimeout()) {
        myAutoClose = myDataSource.isAutoClose();
        myAutoCloseTimeout = myDataSource.getAutoCloseTimeout();
        if (myAutoClose) myAutoDisconnectTimer.relaunch();
      }
    }
  }

  private static final class MyConnectionHolder implements ConnectionTimer.ConnectionHolder {
    private static final Logger LOG = Logger.getInstance(EngineConnectionWatcher.class);
    private final JdbcEngine myEngine;

    MyConnectionHolder(@NotNull JdbcEngine engine) {
      myEngine = engine;
    }

    @Override
    public void runAsync(@NotNull Runnable runnable) {
      // Any throwable from timer work is logged here rather than propagated out of the submitted
      // task.
      myEngine.submitRunnable(() -> {
        try {
          runnable.run();
        }
        catch (Throwable t) {
          LOG.error(t);
        }
      });
    }

    @Override
    public boolean close() {
      // Keeps the connection while a transaction is open and returns false so the caller knows
      // nothing was released.
      if (!myEngine.getTxMarker().isTransactionInProgress()) {
        myEngine.releaseConnection();
        return true;
      }
      return false;
    }

    @Override
    public @Nullable DatabaseConnection getConnection() {
      // Returns null when the engine has no connection ready.
      return myEngine.getCurrentConnectionIfReady();
    }
  }
}
