/*
 * Command-line probes of the split-mode network layer: a STUN lookup of the public address of a
 * loopback UDP socket, a TURN allocation held open while its refreshes are watched, and a QUIC
 * echo exchange with a loopback peer. Arguments are plain words plus --timeout, --seconds and
 * --peer, whose values positional skips, and the --no-peer flag. Each job creates one
 * LifetimeDefinition, hands it to every socket and client it builds, and terminates it at the end
 * so they are released together.
 */
package example

import com.intellij.platform.split.connection.network.DatagramSocketWrapper
import com.intellij.platform.split.connection.network.quic.QuicClientStreamTransport
import com.intellij.platform.split.connection.network.quic.StunConnector
import com.intellij.platform.split.connection.network.quic.StunTurnUrl
import com.intellij.platform.split.connection.network.turn.TurnClient
import com.intellij.platform.split.connection.network.turn.TurnDatagramSocketWrapper
import com.intellij.platform.split.connection.network.turn.TurnError
import com.intellij.platform.split.connection.state.ConnectionStateProperty
import com.jetbrains.quiche.stubs.QuicheLoopbackPeer
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlinx.coroutines.runBlocking
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.TimeUnit
import kotlin.time.Duration.Companion.seconds

/**
 * Returns the word after the first occurrence of name, null when name is absent, and fails when
 * name is the last argument; ["--timeout", "5"] gives "5".
 */
private fun option(args: List<String>, name: String): String? =
  args.indexOf(name).takeIf { it >= 0 }?.let { args.getOrNull(it + 1) ?: usage("$name needs a value") }

/**
 * Keeps words that are neither options nor values of a value-taking option: ["s:3478",
 * "--timeout", "5", "--no-peer", "x"] gives ["s:3478", "x"], since --no-peer takes no value.
 */
private fun positional(args: List<String>) = args.filterIndexed { i, a -> !a.startsWith("--") && args.getOrNull(i - 1) !in setOf("--seconds", "--timeout", "--peer") }

/**
 * Splits at the last colon, so "h:80" gives ("h", 80) and "::1:80" gives ("::1", 80); text with no
 * colon leaves an empty host and fails.
 */
private fun hostPort(text: String): Pair<String, Int> =
  text.substringBeforeLast(':', "").ifEmpty { usage("host:port expected, got '$text'") } to (text.substringAfterLast(':').toIntOrNull() ?: usage("bad port in '$text'"))

private fun address(text: String) = hostPort(text).let { (host, port) -> InetSocketAddress(host, port) }

/**
 * Binds to port 0 on loopback, letting the system pick a free port.
 */
private fun localSocket(lifetime: LifetimeDefinition) =
  DatagramSocketWrapper(lifetime, DatagramSocket(InetSocketAddress(InetAddress.getLoopbackAddress(), 0)))

fun stun(args: List<String>) {
  // Every positional word is one STUN server given as host:port.
  val servers = positional(args).map { hostPort(it).let { (host, port) -> StunTurnUrl(StunTurnUrl.Protocol.STUN, host, port) } }.ifEmpty { usage("no STUN server given") }
  val lifetime = LifetimeDefinition()
  val socket = localSocket(lifetime)
  val started = System.currentTimeMillis()
  // Waits up to --timeout seconds, 4 by default.
  val mapped = runBlocking { StunConnector.getStunnedAddress(lifetime, servers, socket, Duration.ofSeconds(option(args, "--timeout")?.toLongOrNull() ?: 4)) }
  println("local ${socket.localAddress} -> mapped $mapped (${System.currentTimeMillis() - started} ms)")
  lifetime.terminate()
}

fun turn(args: List<String>) {
  // Exactly three positional words are needed: server host:port, user name and password.
  val (server, user, password) = positional(args).takeIf { it.size == 3 } ?: usage("server, user and password expected")
  // How long to watch the allocation, 40 seconds by default.
  val seconds = option(args, "--seconds")?.toIntOrNull() ?: 40
  val lifetime = LifetimeDefinition()
  val client = TurnClient(lifetime, address(server), user, password, refreshDelay = 1.seconds)
  try {
    println("relayed address: ${runBlocking { client.allocate() }} (granted ${client.getActiveAllocationOrNull()?.seconds} s)")
    val wrapper = TurnDatagramSocketWrapper(client)
    // Without --peer the wrapper connects to a fixed loopback port; the channels bound afterwards
    // are printed with their numbers in hex.
    wrapper.connect(address(option(args, "--peer") ?: "127.0.0.1:9"))
    client.socket.peersByChannel.values.forEach { println("channel 0x${it.channelNumber.code.toString(16)} bound to ${it.peerAddress}") }
    var last = client.getActiveAllocationOrNull()
    val started = System.currentTimeMillis()
    // Polls every 200 ms; a change is noticed by object identity, so an unchanged allocation stays
    // silent while each refresh or loss is reported once, with elapsed whole seconds.
    while (System.currentTimeMillis() - started < seconds * 1000L) {
      Thread.sleep(200)
      val now = client.getActiveAllocationOrNull()
      if (now !== last) println("at ${(System.currentTimeMillis() - started) / 1000} s: " + (now?.let { "refreshed, granted ${it.seconds} s" } ?: "no allocation"))
      last = now
    }
    wrapper.disconnect()
    println("released: allocation ${client.getActiveAllocationOrNull() ?: "gone"}")
  }
  catch (e: TurnError) {
    println("TURN error: ${e.message}")
  }
  lifetime.terminate()
}

fun quicEcho(args: List<String>) {
  val texts = positional(args).ifEmpty { usage("no text given") }
  val lifetime = LifetimeDefinition()
  val peer = if ("--no-peer" in args) null else QuicheLoopbackPeer()
  // With --no-peer the target is a loopback port from a socket that is closed at once, so nothing
  // listens there.
  val peerAddress = peer?.address ?: DatagramSocket(0, InetAddress.getLoopbackAddress()).use { it.localSocketAddress as InetSocketAddress }
  // The idle time, 3 seconds by default, serves both as the transport's idle timeout and as the
  // wait for each received chunk.
  val idle = Duration.ofSeconds(option(args, "--timeout")?.toLongOrNull() ?: 3)
  val transport = QuicClientStreamTransport(lifetime, localSocket(lifetime), peerAddress, "localhost", idle)
  transport.connected.advise(lifetime) { println("state: $it") }
  for (text in texts) {
    val sent = text.toByteArray()
    transport.send(sent)
    var echo = ByteArray(0)
    // Joins received chunks until at least as many bytes as were sent have arrived; "hello" can
    // come back as "he" then "llo", and a poll that times out stops the wait.
    while (echo.size < sent.size) echo += transport.receivedQueue.poll(idle.toMillis(), TimeUnit.MILLISECONDS) ?: break
    // If nothing came back, the remaining texts are not sent.
    if (echo.isEmpty()) break
    println("echo: ${String(echo)}")
  }
  peer?.finish()
  val end = System.currentTimeMillis() + idle.toMillis()
  // After the peer finishes, waits in 50 ms steps up to one idle period for the connection to stop
  // running before terminating the lifetime; the peer is closed last.
  while (System.currentTimeMillis() < end && ConnectionStateProperty.isRunning(transport.connected)) Thread.sleep(50)
  lifetime.terminate()
  peer?.close()
}
