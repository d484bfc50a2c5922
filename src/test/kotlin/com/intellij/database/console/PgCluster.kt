/*
 * Runs a PostgreSQL server for tests. initdb creates a trust-authenticated data directory in a
 * fresh temp dir, and pg_ctl starts the server on a free port with its socket in the same dir.
 * close stops it in immediate mode and deletes the dir even if stopping fails. Tools come from the
 * highest numbered version directory under /usr/lib/postgresql when one exists, otherwise from
 * PATH.
 */
package com.intellij.database.console

import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import java.sql.DriverManager

/** A private PostgreSQL cluster on 127.0.0.1 in a temp dir, run as user postgres when started by root. */
class PgCluster : AutoCloseable {
  private val dir = Files.createTempDirectory("pg-test").toFile()
  private val bin = File("/usr/lib/postgresql").listFiles()?.maxByOrNull { it.name.toIntOrNull() ?: 0 }?.resolve("bin")
  /**
   * The OS picks a free port by binding port 0; the socket is closed again before the server
   * starts.
   */
  val port = ServerSocket(0).use { it.localPort }
  val url = "jdbc:postgresql://127.0.0.1:$port/postgres"

  init {
    if (System.getProperty("user.name") == "root") {
      // Under root, every command runs as postgres through runuser, so that user must own the temp
      // dir.
      Files.setOwner(dir.toPath(), dir.toPath().fileSystem.userPrincipalLookupService.lookupPrincipalByName("postgres"))
    }
    run("initdb", "-D", "$dir/data", "-A", "trust", "-U", "postgres", "--no-sync")
    // fsync off and --no-sync give up durability for speed; -w waits until the server is up.
    run("pg_ctl", "-D", "$dir/data", "-l", "$dir/log", "-w", "-o", "-p $port -k $dir -c listen_addresses=127.0.0.1 -c fsync=off", "start")
  }

  fun connect() = DriverManager.getConnection(url, "postgres", "")

  private fun run(vararg command: String) {
    // Falls back to the bare command name when that binary is missing from the version directory.
    val tool = bin?.resolve(command[0])?.takeIf { it.exists() }?.path ?: command[0]
    val line = listOf(tool) + command.drop(1)
    val asPostgres = if (System.getProperty("user.name") == "root") listOf("runuser", "-u", "postgres", "--") + line else line
    val process = ProcessBuilder(asPostgres).redirectErrorStream(true).start()
    val output = process.inputStream.bufferedReader().readText()
    check(process.waitFor() == 0) { "${command[0]} failed: $output" }
  }

  override fun close() {
    try {
      run("pg_ctl", "-D", "$dir/data", "-m", "immediate", "-w", "stop")
    }
    finally {
      dir.deleteRecursively()
    }
  }
}
