package com.intellij.database.console;

import com.intellij.database.dataSource.DatabaseConnection;
import com.intellij.openapi.diagnostic.Logger;

import java.sql.SQLException;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

/**
 * Pings an idle connection and starts the countdown again. The ping is no user activity, so only
 * this timer is launched.
 */
final class KeepAliveActionDescriptor implements ConnectionTimer.ActionDescriptor {
  private static final Logger LOG = Logger.getInstance(KeepAliveActionDescriptor.class);

  @Override
  public long getTimeout(@NotNull ConnectionTimerLauncher launcher) {
    return TimeUnit.SECONDS.toMillis(launcher.getDataSource().getKeepAliveTimeout());
  }

  @Override
  public boolean isEnabled(@NotNull ConnectionTimerLauncher launcher) {
    return launcher.getDataSource().isKeepAlive();
  }

  @Override
  public @NotNull Runnable action(@NotNull ConnectionTimerLauncher launcher) {
    return () -> {
      DatabaseConnection connection = launcher.getConnection();
      if (connection == null) return;
      try {
        // isValid sends an empty query, which opens no transaction.
        if (connection.getJdbcConnection().isValid(5)) {
          launcher.launch();
        }
        else {
          LOG.warn("Keep-alive: connection of " + launcher.getDataSource().getName() + " is no longer valid");
        }
      }
      catch (SQLException e) {
        LOG.warn("Keep-alive of " + launcher.getDataSource().getName() + " failed", e);
      }
    };
  }
}
