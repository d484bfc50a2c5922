// Stand-in for the database plug-in's LocalDataSource: a JDBC URL with credentials and the connection timer settings (seconds).
package com.intellij.database.dataSource;

import com.intellij.database.psi.DbDataSource;
import org.jetbrains.annotations.NotNull;

public class LocalDataSource implements DbDataSource {
  private final String name;
  private final String uniqueId;
  private final String url;
  private final String username;
  private final String password;
  private volatile boolean keepAlive;
  private volatile boolean autoClose;
  private volatile int keepAliveTimeout;
  private volatile int autoCloseTimeout;

  public LocalDataSource(@NotNull String name, @NotNull String uniqueId, @NotNull String url, String username, String password) {
    this.name = name;
    this.uniqueId = uniqueId;
    this.url = url;
    this.username = username;
    this.password = password;
  }

  @Override
  public @NotNull String getName() { return name; }

  @Override
  public @NotNull String getUniqueId() { return uniqueId; }

  public @NotNull String getUrl() { return url; }

  public String getUsername() { return username; }

  public String getPassword() { return password; }

  public boolean isKeepAlive() { return keepAlive; }

  public void setKeepAlive(boolean keepAlive) { this.keepAlive = keepAlive; }

  public boolean isAutoClose() { return autoClose; }

  public void setAutoClose(boolean autoClose) { this.autoClose = autoClose; }

  public int getKeepAliveTimeout() { return keepAliveTimeout; }

  public void setKeepAliveTimeout(int keepAliveTimeout) { this.keepAliveTimeout = keepAliveTimeout; }

  public int getAutoCloseTimeout() { return autoCloseTimeout; }

  public void setAutoCloseTimeout(int autoCloseTimeout) { this.autoCloseTimeout = autoCloseTimeout; }

  @Override
  public String toString() { return name; }
}
