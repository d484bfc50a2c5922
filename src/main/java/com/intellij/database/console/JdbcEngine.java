/*
 * Runs SQL for one data source on a single daemon thread named after it, opening a JDBC connection
 * on first use and reusing it for later statements. execute queues each statement and reports
 * through a CompletableFuture, restarting the connection watcher after each statement that reached
 * a connection. The volatile connection field is set by connect on the engine thread and read from
 * other threads by getCurrentConnectionIfReady and TxMarker. dispose queues the connection release
 * behind pending work and then shuts the executor down, so later submissions are rejected.
 */
package com.intellij.database.console;

import com.intellij.database.dataSource.DatabaseConnection;
import com.intellij.database.dataSource.LocalDataSource;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.postgresql.core.BaseConnection;
import org.postgresql.core.TransactionState;

/**
 * Runs the statements of one data source on its own thread, over one lazily opened connection.
 */
public final class JdbcEngine implements Disposable {
  private static final Logger LOG = Logger.getInstance(JdbcEngine.class);
  private final LocalDataSource myDataSource;
  private final ExecutorService myExecutor;
  private final EngineConnectionWatcher myWatcher;
  private final TxMarker myTxMarker = new TxMarker();
  private volatile DatabaseConnection myConnection;

  public JdbcEngine(@NotNull Project project, @NotNull LocalDataSource dataSource) {
    myDataSource = dataSource;
    // One thread runs statements one at a time in submission order, so connect needs no lock;
    // daemon threads don't keep the JVM alive.
    myExecutor = Executors.newSingleThreadExecutor(r -> {
      Thread thread = new Thread(r, "JdbcEngine " + dataSource.getName());
      thread.setDaemon(true);
      return thread;
    });
    myWatcher = new EngineConnectionWatcher(project, dataSource, this);
  }

  public @NotNull CompletableFuture<Void> execute(@NotNull String sql) {
    CompletableFuture<Void> result = new CompletableFuture<>();
    // Failures from connecting or executing complete the future exceptionally rather than being
    // lost on the executor thread.
    boolean submitted = submitRunnable(() -> {
      try {
        DatabaseConnection connection = connect();
        try (Statement statement = connection.getJdbcConnection().createStatement()) {
          statement.execute(sql);
        }
        finally {
          // Runs whether the statement succeeds or fails, but not when connect itself throws,
          // since connect sits outside this try.
          myWatcher.restart();
        }
        result.complete(null);
      }
      catch (Throwable t) {
        result.completeExceptionally(t);
      }
    });
    // Once the executor is shut down the future fails at once, so callers are not left waiting.
    if (!submitted) result.completeExceptionally(new RejectedExecutionException("Engine of " + myDataSource.getName() + " is disposed"));
    return result;
  }

  private @NotNull DatabaseConnection connect() throws SQLException {
    DatabaseConnection connection = myConnection;
    if (connection == null) {
      Properties properties = new Properties();
      // Credentials are set only when present; ApplicationName carries the data source name to the
      // driver.
      if (myDataSource.getUsername() != null) properties.setProperty("user", myDataSource.getUsername());
      if (myDataSource.getPassword() != null) properties.setProperty("password", myDataSource.getPassword());
      properties.setProperty("ApplicationName", myDataSource.getName());
      // A failed getConnection leaves the field null, so the next statement tries again.
      myConnection = connection = new DatabaseConnection(DriverManager.getConnection(myDataSource.getUrl(), properties));
    }
    return connection;
  }

  /**
   * Logs and returns false instead of throwing when the executor no longer accepts work.
   */
  public boolean submitRunnable(@NotNull Runnable runnable) {
    try {
      myExecutor.execute(runnable);
      return true;
    }
    catch (RejectedExecutionException e) {
      LOG.warn("Engine of " + myDataSource.getName() + " is disposed, task dropped");
      return false;
    }
  }

  public @NotNull TxMarker getTxMarker() {
    return myTxMarker;
  }

  public @Nullable DatabaseConnection getCurrentConnectionIfReady() {
    return myConnection;
  }

  public void releaseConnection() {
    DatabaseConnection connection = myConnection;
    // The field is cleared before closing, so readers no longer see the connection and a second
    // call does nothing; a failed close is only logged.
    myConnection = null;
    if (connection == null) return;
    try {
      connection.getJdbcConnection().close();
    }
    catch (SQLException e) {
      LOG.warn("Cannot close connection of " + myDataSource.getName(), e);
    }
  }

  @Override
  public void dispose() {
    // Queued rather than run here, so the release follows statements already submitted, on the
    // engine thread.
    submitRunnable(this::releaseConnection);
    myExecutor.shutdown();
  }

  public final class TxMarker {
    /**
     * False with no connection; a PostgreSQL connection counts as in a transaction unless its
     * state is IDLE, other drivers when autocommit is off, and a failed read counts as none.
     */
    public boolean isTransactionInProgress() {
      DatabaseConnection connection = myConnection;
      if (connection == null) return false;
      try {
        Connection jdbc = connection.getJdbcConnection();
        if (jdbc.isWrapperFor(BaseConnection.class)) {
          return jdbc.unwrap(BaseConnection.class).getTransactionState() != TransactionState.IDLE;
        }
        return !jdbc.getAutoCommit();
      }
      catch (SQLException e) {
        LOG.warn("Cannot read transaction state of " + myDataSource.getName(), e);
        return false;
      }
    }
  }
}
