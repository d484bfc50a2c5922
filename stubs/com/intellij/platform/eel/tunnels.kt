// Stand-in for the remote-agent tunnels API: a local UNIX socket stands in for the remote one.
package com.intellij.platform.eel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.ByteChannel
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.nio.file.Files
import java.nio.file.Path
import kotlin.random.Random

class EelTunnelsPosixApi

fun EelTunnelsPosixApi.listenOnUnixSocket(): ListenOnUnixSocketBuilder = ListenOnUnixSocketBuilder()

class ListenOnUnixSocketBuilder {
  private var prefix = ""
  private var suffix = ""

  fun prefix(prefix: String): ListenOnUnixSocketBuilder = apply { this.prefix = prefix }

  fun suffix(suffix: String): ListenOnUnixSocketBuilder = apply { this.suffix = suffix }

  suspend fun eelIt(): ListenOnUnixSocketResult = withContext(Dispatchers.IO) {
    val path = Path.of("/tmp", prefix + Random.nextLong().toULong().toString(36) + suffix)
    val server = ServerSocketChannel.open(StandardProtocolFamily.UNIX).bind(UnixDomainSocketAddress.of(path))
    val socket = UnixSocketTunnel(server, path)
    ListenOnUnixSocketResult(path.toString(), EelSendChannel(socket), EelReceiveChannel(socket))
  }
}

data class ListenOnUnixSocketResult(val unixSocketPath: String, val tx: EelSendChannel, val rx: EelReceiveChannel)

class EelReceiveChannel(val channel: ByteChannel)

class EelSendChannel(val channel: ByteChannel) {
  suspend fun close(): Unit = withContext(Dispatchers.IO) { channel.close() }
}

/** Reads from the current client, accepting the next one when it ends; writes go to the current client. */
private class UnixSocketTunnel(private val server: ServerSocketChannel, private val path: Path) : ByteChannel {
  @Volatile private var client: SocketChannel? = null

  override fun read(dst: ByteBuffer): Int {
    while (true) {
      val current = client ?: server.accept().also { client = it }
      val n = current.read(dst)
      if (n >= 0) return n
      current.close()
      client = null
    }
  }

  override fun write(src: ByteBuffer): Int = (client ?: throw java.io.IOException("No client")).write(src)

  override fun isOpen(): Boolean = server.isOpen

  @Synchronized
  override fun close() {
    if (!server.isOpen) return
    server.close()
    client?.close()
    Files.deleteIfExists(path)
  }
}
