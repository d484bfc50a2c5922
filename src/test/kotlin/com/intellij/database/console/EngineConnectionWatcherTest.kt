/*
 * Runs a JDBC engine against a throwaway PostgreSQL cluster and watches its backend session from a
 * second monitoring connection through pg_stat_activity. Each test builds a data source with
 * keep-alive and auto-close timeouts given in seconds, where zero turns that feature off. It runs
 * statements, then polls the session's pid, state and query_start to detect pings, disconnects and
 * reconnects. The PER_CLASS lifecycle lets one cluster and one monitor connection serve all tests;
 * they are started in @BeforeAll and closed with the project in @AfterAll.
 */
package com.intellij.database.console

import com.intellij.database.dataSource.LocalDataSource
import com.intellij.database.psi.DbPsiFacade
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.assertThrows
import java.sql.Connection
import java.sql.Timestamp
import java.util.concurrent.ExecutionException
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit
import java.util.logging.Handler
import java.util.logging.Level
import java.util.logging.LogRecord

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class EngineConnectionWatcherTest {
  private val project = Project("test", ".")
  private lateinit var pg: PgCluster
  private lateinit var monitor: Connection

  private data class Session(val pid: Int, val state: String, val queryStart: Timestamp)

  @BeforeAll
  fun start() {
    pg = PgCluster()
    monitor = pg.connect()
  }

  @AfterAll
  fun stop() {
    project.close()
    monitor.close()
    pg.close()
  }

  /**
   * The same name is passed twice and is later used to find the session by application_name, so
   * each test's session is found by its data source name.
   */
  private fun dataSource(name: String, keepAlive: Int, autoClose: Int) = LocalDataSource(name, name, pg.url, "postgres", "").apply {
    isKeepAlive = keepAlive > 0
    keepAliveTimeout = keepAlive
    isAutoClose = autoClose > 0
    autoCloseTimeout = autoClose
  }

  private fun engine(ds: LocalDataSource) = JdbcEngine(project, ds).also { Disposer.register(project, it) }

  /**
   * Reads only the first matching row; returns null when no backend with that application name is
   * connected.
   */
  private fun session(name: String): Session? =
    monitor.prepareStatement("select pid, state, query_start from pg_stat_activity where application_name = ?").use {
      it.setString(1, name)
      it.executeQuery().use { r -> if (r.next()) Session(r.getInt(1), r.getString(2), r.getTimestamp(3)) else null }
    }

  /** Milliseconds until [condition] held, or null if it did not within [timeoutMs]. */
  private fun millisUntil(timeoutMs: Long, condition: () -> Boolean): Long? {
    val start = System.currentTimeMillis()
    while (System.currentTimeMillis() - start < timeoutMs) {
      if (condition()) return System.currentTimeMillis() - start
      Thread.sleep(50)
    }
    return null
  }

  @Test
  fun `keep-alive pings the idle session every N seconds on the same backend`() {
    val engine = engine(dataSource("keep-alive", keepAlive = 2, autoClose = 0))
    engine.execute("select 1").get()
    val first = session("keep-alive")!!
    // The sorted set grows only when a new statement stamps query_start: the first statement plus
    // pings at about 2 and 4 s within the 5 s window gives three entries.
    val starts = sortedSetOf(first.queryStart)
    val end = System.currentTimeMillis() + 5000
    while (System.currentTimeMillis() < end) {
      Thread.sleep(200)
      val now = session("keep-alive")!!
      // An unchanged pid shows that pings reuse one backend rather than reconnecting.
      assertEquals(first.pid, now.pid)
      assertEquals("idle", now.state)
      starts += now.queryStart
    }
    assertEquals(3, starts.size, "pings at about 2 and 4 s: $starts")
    // Consecutive stamps must be 1800 to 3000 ms apart, bracketing the 2 s keep-alive.
    starts.zipWithNext { a, b -> assertTrue(b.time - a.time in 1800..3000, "ping interval ${b.time - a.time} ms") }
    Disposer.dispose(engine)
  }

  @Test
  fun `auto-disconnect waits for the open transaction, ignores pings, and the next statement reconnects`() {
    val engine = engine(dataSource("auto-close", keepAlive = 1, autoClose = 2))
    engine.execute("begin").get()
    val pid = session("auto-close")!!.pid
    // Longer than the 2 s auto-close timeout, yet the session must stay open because a transaction
    // is still running.
    Thread.sleep(3500)
    val open = session("auto-close")!!
    assertEquals(pid to "idle in transaction", open.pid to open.state)
    engine.execute("commit").get()
    // After the commit, pings every second must not count as activity; the close must come within
    // 3.5 s and no sooner than 1.5 s, a margin below the 2 s timeout.
    val closedAfter = millisUntil(3500) { session("auto-close") == null }
    assertNotNull(closedAfter, "closed despite pings every second")
    assertTrue(closedAfter!! >= 1500, "closed only after the timeout, not after $closedAfter ms")
    // After auto-close the engine holds no ready connection, and the next statement opens a new
    // backend with a different pid.
    assertNull(engine.currentConnectionIfReady)
    engine.execute("select 1").get()
    assertNotEquals(pid, session("auto-close")!!.pid)
    Disposer.dispose(engine)
  }

  @Test
  fun `enabling auto-close on the settings topic waits only the remainder since the last statement`() {
    val ds = dataSource("settings", keepAlive = 1, autoClose = 0)
    val engine = engine(ds)
    engine.execute("select 1").get()
    // Auto-close is off for these 3 s, so the session must survive them.
    Thread.sleep(3000)
    assertNotNull(session("settings"))
    ds.isAutoClose = true
    ds.autoCloseTimeout = 3
    // Publishing the change lets the engine pick up the new 3 s timeout; since 3 s have already
    // passed since the last statement, only the short minimum remains, so the session must end
    // within 2.5 s.
    project.messageBus.syncPublisher(DbPsiFacade.TOPIC).onChanged(ds)
    val closedAfter = millisUntil(2500) { session("settings") == null }
    assertNotNull(closedAfter, "3 s since the statement have passed, so the 1 s minimum applies")
    Disposer.dispose(engine)
  }

  @Test
  fun `disposing the engine stops both timers and closes the session`() {
    val problems = mutableListOf<LogRecord>()
    // Collects WARNING and above from the engine package's logger, so any timer firing after
    // dispose and logging a problem fails the test.
    val handler = object : Handler() {
      override fun publish(record: LogRecord) { if (record.level.intValue() >= Level.WARNING.intValue()) problems += record }
      override fun flush() {}
      override fun close() {}
    }
    val logger = java.util.logging.Logger.getLogger("com.intellij.database.console")
    logger.addHandler(handler)
    try {
      val engine = engine(dataSource("dispose", keepAlive = 1, autoClose = 2))
      engine.execute("select 1").get()
      Disposer.dispose(engine)
      assertNotNull(millisUntil(3000) { session("dispose") == null })
      // Waits past the 2 s auto-close timeout and further keep-alive ticks, giving either timer
      // time to fire if it was still scheduled.
      Thread.sleep(2300)
      assertEquals(listOf<String>(), problems.map { it.message })
      // A disposed engine rejects new work, which shows up as the cause of the future's
      // ExecutionException.
      assertTrue(assertThrows<ExecutionException> { engine.execute("select 2").get(1, TimeUnit.SECONDS) }.cause is RejectedExecutionException)
    }
    finally {
      logger.removeHandler(handler)
    }
  }
}
