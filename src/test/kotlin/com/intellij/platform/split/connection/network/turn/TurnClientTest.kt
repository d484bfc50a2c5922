/*
 * Tests TurnClient against a local Coturn server with user test. withClient creates a client with
 * a 500 ms refresh delay, bound to a new lifetime, and terminates that lifetime after the block.
 * One test checks that refreshes keep an allocation alive past the server's maximum lifetime. The
 * other binds a channel through TurnDatagramSocketWrapper, releases the allocation on disconnect,
 * and checks that a wrong password is rejected.
 */
package com.intellij.platform.split.connection.network.turn

import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlinx.coroutines.runBlocking
import org.ice4j.Transport
import org.ice4j.TransportAddress
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.net.InetSocketAddress
import kotlin.time.Duration.Companion.milliseconds

class TurnClientTest {
  /**
   * This is the loopback peer address used for the channel binds below.
   */
  private val peer = TransportAddress("127.0.0.1", 9, Transport.UDP)

  private fun withClient(server: Coturn, password: String = "secret", block: (TurnClient) -> Unit) {
    val lifetime = LifetimeDefinition()
    try {
      block(TurnClient(lifetime, server.address, "test", password, refreshDelay = 500.milliseconds))
    }
    finally {
      lifetime.terminate()
    }
  }

  @Test
  fun `keep-alive refreshes the allocation past the server's lifetime, through stale nonces`() = Coturn("--max-allocate-lifetime=4", "--stale-nonce=1").use { server ->
    withClient(server) { client ->
      runBlocking { client.allocate() }
      val first = client.getActiveAllocationOrNull()!!
      // Allocations last at most 4 s and nonces go stale after 1 s. After 9 s the active
      // allocation must be a different object from the first.
      Thread.sleep(9_000)
      assertNotNull(client.getActiveAllocationOrNull()?.takeIf { it !== first })
      // the server still holds the allocation: a channel binds on it
      runBlocking { client.channelBind('\u4000', peer) }
    }
  }

  @Test
  fun `socket wrapper binds a channel and releases the allocation`() = Coturn().use { server ->
    withClient(server) { client ->
      runBlocking { client.allocate() }
      val wrapper = TurnDatagramSocketWrapper(client)
      wrapper.connect(InetSocketAddress("127.0.0.1", 9))
      // Connecting binds channel number 0x4000 to the peer.
      assertEquals(setOf('\u4000'), client.socket.peersByChannel.keys)
      wrapper.disconnect()
      assertNull(client.getActiveAllocationOrNull())
      // Once the allocation is released, a further channel bind throws TurnError.
      assertThrows<TurnError> { runBlocking { client.channelBind('\u4001', peer) } }
    }
    // With a wrong password, allocate throws TurnError.
    withClient(server, password = "wrong") { client -> assertThrows<TurnError> { runBlocking { client.allocate() } } }
  }
}
