/*
 * Ties a DatagramSocket's connect and disconnect to the TURN client. Connect requires a ready
 * client and sets the socket's remote address before the client's, while disconnect releases the
 * client first; socket errors are logged and rethrown.
 */
package com.intellij.platform.split.connection.network.turn

import com.intellij.openapi.diagnostic.logger
import java.net.DatagramSocket
import java.net.SocketAddress
import java.net.SocketException
import java.nio.channels.DatagramChannel

private val logger = logger<TurnDatagramSocketWrapper>()

@Suppress("UsePropertyAccessSyntax")
internal open class TurnDatagramSocketWrapper(private val turnClient: TurnClient) :
  DatagramSocket(null as SocketAddress?) {

  override fun getChannel(): DatagramChannel? {
    return null
  }

  override fun connect(remote: SocketAddress) {
    try {
      // A failed check throws IllegalStateException, which the SocketException handler below does
      // not log.
      check(turnClient.isReady()) { "Client should be ready to connect" }
      super.connect(remote)
      turnClient.connect(remote)
    }
    catch (exception: SocketException) {
      logger.error("Connection error", exception)
      throw exception
    }
  }

  override fun disconnect() {
    try {
      turnClient.disconnect()
      super.disconnect()
    }
    catch (exception: SocketException) {
      logger.error("Error during disconnection", exception)
      throw exception
    }
  }
}
