// Stand-in for the database plug-in's DatabaseConnection: an open JDBC connection.
package com.intellij.database.dataSource;

import org.jetbrains.annotations.NotNull;

import java.sql.Connection;

public class DatabaseConnection {
  private final Connection myConnection;

  public DatabaseConnection(@NotNull Connection connection) { myConnection = connection; }

  public @NotNull Connection getJdbcConnection() { return myConnection; }
}
