/*
 * Tests the QUIC client stream transport over loopback UDP. transport builds a client on a fresh
 * socket bound to a free loopback port, owned by the shared lifetime, aimed at a peer and given an
 * idle timeout. awaitEnd polls the connection state every 20 ms until it stops running or 5 s have
 * passed. One test talks to a loopback quiche peer that sends the data back, and the other targets
 * a port with nothing behind it.
 */
package com.intellij.platform.split.connection.network.quic

import com.intellij.platform.split.connection.network.DatagramSocketWrapper
import com.intellij.platform.split.connection.state.ClosedState
import com.intellij.platform.split.connection.state.ConnectionStateProperty
import com.intellij.platform.split.connection.state.FailedState
import com.jetbrains.quiche.stubs.QuicheLoopbackPeer
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Test
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.TimeUnit

class QuicClientStreamTransportTest {
  /**
   * Each test terminates this lifetime after its checks.
   */
  private val lifetime = LifetimeDefinition()

  private fun transport(peer: InetSocketAddress, idle: Duration) = QuicClientStreamTransport(
    lifetime, DatagramSocketWrapper(lifetime, DatagramSocket(InetSocketAddress(InetAddress.getLoopbackAddress(), 0))), peer, "localhost", idle)

  private fun awaitEnd(transport: QuicStreamTransport) {
    val deadline = System.currentTimeMillis() + 5_000
    while (ConnectionStateProperty.isRunning(transport.connected) && System.currentTimeMillis() < deadline) Thread.sleep(20)
  }

  @Test
  fun `echoes stream data and closes on the peer's fin`() = QuicheLoopbackPeer().use { peer ->
    val transport = transport(peer.address, Duration.ofSeconds(5))
    // Each text must come back unchanged within 5 s. On timeout poll gives null, and the
    // comparison fails.
    for (text in listOf("ping", "second")) {
      transport.send(text.toByteArray())
      assertEquals(text, transport.receivedQueue.poll(5, TimeUnit.SECONDS)?.let(::String))
    }
    peer.finish()
    awaitEnd(transport)
    // A fin from the peer ends the connection in ClosedState rather than a failure.
    assertEquals(ClosedState, transport.connected.value)
    lifetime.terminate()
  }

  @Test
  fun `fails when the peer never answers within the idle timeout`() {
    // The socket is bound and closed at once, only to obtain a loopback port that nothing answers
    // on.
    val deadPort = DatagramSocket(0, InetAddress.getLoopbackAddress()).use { it.localSocketAddress as InetSocketAddress }
    val transport = transport(deadPort, Duration.ofSeconds(1))
    awaitEnd(transport)
    // With a 1 s idle timeout, the state must end as a FailedState caused by QuicTimeoutException.
    assertInstanceOf(QuicTimeoutException::class.java, (transport.connected.value as FailedState).cause)
    lifetime.terminate()
  }
}
