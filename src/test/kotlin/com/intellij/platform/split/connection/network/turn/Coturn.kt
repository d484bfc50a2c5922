/*
 * Runs a TURN server process for tests on a loopback port, waits until it reports readiness, and
 * stops it on close. The port comes from binding a socket to port 0 and closing it again. A
 * temporary directory holds the server's log, database and pid file. close destroys the process,
 * waits for it to exit and deletes the directory.
 */
package com.intellij.platform.split.connection.network.turn

import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files

/** A private coturn on a free loopback port (user test, password secret), stopped by [close]. */
class Coturn(vararg options: String) : AutoCloseable {
  private val dir = Files.createTempDirectory("coturn").toFile()
  val address = InetSocketAddress(InetAddress.getLoopbackAddress(), DatagramSocket(0, InetAddress.getLoopbackAddress()).use { it.localPort })
  private val process: Process

  init {
    val log = dir.resolve("log")
    // Extra options are appended after the fixed ones, such as the allocation lifetime and nonce
    // limits used by TurnClientTest.
    process = ProcessBuilder(
      "turnserver", "-n", "--listening-ip=127.0.0.1", "--listening-port=${address.port}", "--relay-ip=127.0.0.1",
      "--min-port=49160", "--max-port=49200", "--lt-cred-mech", "--user=test:secret", "--realm=test.local", "--no-tls", "--no-dtls",
      "--no-tcp", "--no-cli", "--allow-loopback-peers", "--db=$dir/db", "--pidfile=$dir/pid", "--log-file=stdout", *options
    ).redirectErrorStream(true).redirectOutput(log).start()
    val deadline = System.currentTimeMillis() + 10_000
    // Readiness is detected by a line in the log. check throws with the whole log as its message
    // if the process exits or 10 s pass first.
    while (!log.readText().contains("Total General servers")) {
      check(process.isAlive && System.currentTimeMillis() < deadline) { log.readText() }
      Thread.sleep(50)
    }
  }

  override fun close() {
    process.destroy()
    process.waitFor()
    dir.deleteRecursively()
  }
}
