/*
 * Tests StunConnector.getStunnedAddress against a local STUN server and against a port no server
 * can use. stunned binds a loopback socket and asks for its address through a single STUN URL. If
 * an address comes back, it must equal the socket's local address. The lifetime owning the socket
 * is terminated in finally whether or not an address was found.
 */
package com.intellij.platform.split.connection.network.quic

import com.intellij.platform.split.connection.network.DatagramSocketWrapper
import com.intellij.platform.split.connection.network.turn.Coturn
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration

class StunConnectorTest {
  private fun stunned(port: Int, timeout: Duration): InetSocketAddress? {
    val lifetime = LifetimeDefinition()
    try {
      val socket = DatagramSocketWrapper(lifetime, DatagramSocket(InetSocketAddress(InetAddress.getLoopbackAddress(), 0)))
      val address = runBlocking {
        StunConnector.getStunnedAddress(lifetime, listOf(StunTurnUrl(StunTurnUrl.Protocol.STUN, "127.0.0.1", port)), socket, timeout)
      }
      // Over loopback the mapped address must be the socket's own address.
      if (address != null) assertEquals(socket.localAddress, address)
      return address
    }
    finally {
      lifetime.terminate()
    }
  }

  @Test
  fun `loopback server maps the socket to its own address`() = Coturn().use { server ->
    assertTrue(stunned(server.address.port, Duration.ofSeconds(4)) != null)
  }

  @Test
  fun `gives null before the timeout when every server fails`() {
    val started = System.currentTimeMillis()
    // 70000 is above the highest UDP port, 65535, so the only server cannot be used. The call must
    // return null in under 10 s even though its timeout is 20 s.
    assertNull(stunned(70000, Duration.ofSeconds(20)))
    assertTrue(System.currentTimeMillis() - started < 10_000)
  }
}
