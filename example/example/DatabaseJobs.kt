/*
 * Shows how a database console engine opens, keeps alive and auto-closes its connection, by
 * polling the server's activity view from a second, independent connection. It runs one statement
 * (a transaction start with --tx), watches until the engine's session goes away, and then runs
 * another statement. It then turns auto-close off and on again through a settings change published
 * on the project bus, watching after each change. Every line is stamped with the seconds elapsed
 * since start.
 */
package example

import com.intellij.database.console.JdbcEngine
import com.intellij.database.dataSource.LocalDataSource
import com.intellij.database.psi.DbPsiFacade
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import java.sql.DriverManager

fun dbWatch(args: List<String>) {
  // Three positional values, skipping the values after --keep-alive and --auto-close: [url, u, p,
  // --auto-close, 5] gives url, u, p.
  val (url, user, password) = args.filterIndexed { i, a -> !a.startsWith("--") && args.getOrNull(i - 1) !in setOf("--keep-alive", "--auto-close") }
    .takeIf { it.size == 3 } ?: usage("JDBC URL, user and password expected")
  // null when the flag is absent; a missing or non-integer value is a usage error.
  fun seconds(flag: String) = args.indexOf(flag).takeIf { it >= 0 }?.let {
    args.getOrNull(it + 1)?.toIntOrNull() ?: usage("$flag needs a number of seconds")
  }
  val keepAlive = seconds("--keep-alive")
  val autoClose = seconds("--auto-close") ?: usage("--auto-close is needed to see a disconnect")
  val project = Project("db-watch", System.getProperty("user.dir"))
  val ds = LocalDataSource("db-watch", "db-watch", url, user, password).apply {
    // Keep-alive is on only when its flag is given, with timeout 0 otherwise; auto-close is always
    // on with the given timeout.
    isKeepAlive = keepAlive != null
    keepAliveTimeout = keepAlive ?: 0
    isAutoClose = true
    autoCloseTimeout = autoClose
  }
  val engine = JdbcEngine(project, ds)
  // The engine is disposed together with the project.
  Disposer.register(project, engine)
  val start = System.currentTimeMillis()
  fun say(text: String) = println("[%5.1fs] %s".format((System.currentTimeMillis() - start) / 1000.0, text))
  // Waits for the statement; on failure it prints the cause's message, because get wraps the
  // engine's error.
  fun run(sql: String) = say("statement '$sql': " + runCatching { engine.execute(sql).get() }.fold({ "ok" }, { "failed: ${it.cause?.message}" }))

  run(if ("--tx" in args) "begin" else "select 1")
  // With no ready engine connection there is nothing to watch, so the project is closed and the
  // job returns.
  if (engine.currentConnectionIfReady == null) return project.close()
  // The host's view of the session: the server's own activity table, from a second connection.
  DriverManager.getConnection(url, user, password).use { monitor ->
    val query = monitor.prepareStatement("select pid, query_start, query, state from pg_stat_activity where application_name = ?")
    // The engine's session is found by its application name being the data source's name.
    query.setString(1, ds.name)
    // Previous poll: pid, query start and description, or null when no session was seen.
    var last: Triple<Int, Any, String>? = null
    // Polls every 100 ms for the given seconds and prints only when the query start changes; with
    // untilGone it returns as soon as no row is found.
    fun watch(seconds: Double, untilGone: Boolean) {
      val end = System.currentTimeMillis() + (seconds * 1000).toLong()
      while (System.currentTimeMillis() < end) {
        val now = query.executeQuery().use {
          // Only the first matching row is read; an empty query text is shown as "ping".
          if (it.next()) Triple(it.getInt(1), it.getTimestamp(2), (it.getString(3).ifEmpty { "ping" }) + ", now " + it.getString(4)) else null
        }
        // Equal query starts, including both null, print nothing, so in the closed case last is
        // non-null.
        if (now?.second != last?.second) say(when {
          now == null -> "session ${last!!.first} closed"
          // A new pid means a new session; the same pid with a new start is new activity in that
          // session.
          last?.first != now.first -> "session ${now.first} opened: ${now.third}"
          else -> "session ${now.first}: ${now.third}"
        })
        last = now
        if (untilGone && now == null) return
        Thread.sleep(100)
      }
    }
    // With --auto-close 5 this waits up to 11 s, stopping early when the session is gone, except
    // with --tx, where it waits the whole time.
    watch(2.0 * autoClose + 1, "--tx" !in args)
    if ("--tx" in args) {
      say("transaction still open, engine connected: ${engine.currentConnectionIfReady != null}")
      run("commit")
      watch(autoClose + 2.0, true)
    }
    say("engine connected: ${engine.currentConnectionIfReady != null}")
    run("select 2")
    say("settings change: auto-close off")
    ds.isAutoClose = false
    // The new flag is made known through onChanged on the project bus; the watch that follows
    // shows its effect.
    project.messageBus.syncPublisher(DbPsiFacade.TOPIC).onChanged(ds)
    watch(autoClose + 1.0, true)
    say("settings change: auto-close on again")
    ds.isAutoClose = true
    project.messageBus.syncPublisher(DbPsiFacade.TOPIC).onChanged(ds)
    watch(autoClose + 2.0, true)
  }
  project.close()
}
