/*
 * Gives an action descriptor its view of a timer: the scheduling calls, the data source, the
 * project and the current connection, plus a call that closes the connection and reports whether
 * it did.
 */
package com.intellij.database.console;

import com.intellij.database.dataSource.DatabaseConnection;
import com.intellij.database.dataSource.LocalDataSource;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@ApiStatus.Internal
public interface ConnectionTimerLauncher {
  void launch();

  void relaunch();

  boolean destroyConnection();

  @NotNull
  LocalDataSource getDataSource();

  @NotNull
  Project getProject();

  @Nullable
  DatabaseConnection getConnection();
}
