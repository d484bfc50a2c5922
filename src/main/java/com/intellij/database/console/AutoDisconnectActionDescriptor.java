package com.intellij.database.console;

import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

/**
 * Closes a connection left without user activity; while a transaction is open it tries again one
 * full timeout later.
 */
final class AutoDisconnectActionDescriptor implements ConnectionTimer.ActionDescriptor {
  @Override
  public long getTimeout(@NotNull ConnectionTimerLauncher launcher) {
    return TimeUnit.SECONDS.toMillis(launcher.getDataSource().getAutoCloseTimeout());
  }

  @Override
  public boolean isEnabled(@NotNull ConnectionTimerLauncher launcher) {
    return launcher.getDataSource().isAutoClose();
  }

  @Override
  public @NotNull Runnable action(@NotNull ConnectionTimerLauncher launcher) {
    return () -> {
      if (launcher.getConnection() == null) return;
      if (!launcher.destroyConnection()) launcher.launch();
    };
  }
}
