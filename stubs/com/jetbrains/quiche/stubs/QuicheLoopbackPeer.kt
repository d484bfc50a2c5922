// Stand-in for a QUIC server: a loopback peer speaking the toy protocol; it acknowledges HELLO, echoes stream data and sends fin on request.
package com.jetbrains.quiche.stubs

import com.jetbrains.quiche.stubs.QuicheToyProtocol.Frame
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketAddress
import kotlin.concurrent.thread

class QuicheLoopbackPeer : AutoCloseable {
  private val socket = DatagramSocket(InetSocketAddress(InetAddress.getLoopbackAddress(), 0))
  @Volatile private var client: SocketAddress? = null
  @Volatile private var lastStream = 0L

  val address: InetSocketAddress get() = socket.localSocketAddress as InetSocketAddress

  init {
    thread(isDaemon = true, name = "toy QUIC peer") {
      val buffer = ByteArray(65536)
      while (!socket.isClosed) {
        val packet = DatagramPacket(buffer, buffer.size)
        runCatching { socket.receive(packet) }.onFailure { return@thread }
        val frame = Frame.parse(packet.data.copyOf(packet.length)) ?: continue
        // Replies go only to the sender of the latest parsed datagram, so this peer serves one
        // client at a time; a QUIC server keeps a separate connection for each client.
        client = packet.socketAddress
        when (frame.type) {
          QuicheToyProtocol.HELLO -> reply(Frame(QuicheToyProtocol.HELLO_ACK, 0, false, ByteArray(0)))
          QuicheToyProtocol.STREAM -> {
            lastStream = frame.streamId
            reply(Frame(QuicheToyProtocol.STREAM, frame.streamId, frame.fin, frame.data))
          }
        }
      }
    }
  }

  /** Ends the stream the client last wrote to. */
  fun finish() = reply(Frame(QuicheToyProtocol.STREAM, lastStream, true, ByteArray(0)))

  private fun reply(frame: Frame) {
    val bytes = frame.encode()
    client?.let { socket.send(DatagramPacket(bytes, bytes.size, it)) }
  }

  override fun close() = socket.close()
}
