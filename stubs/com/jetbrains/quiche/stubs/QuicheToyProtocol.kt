// Stand-in for the QUIC wire format: cleartext toy datagrams [type][id: 8 bytes][flag][data] shared by the engine and the loopback peer.
package com.jetbrains.quiche.stubs

import java.nio.ByteBuffer

object QuicheToyProtocol {
  const val HELLO: Byte = 1
  const val HELLO_ACK: Byte = 2
  const val STREAM: Byte = 3
  const val CLOSE: Byte = 4
  const val HELLO_RESEND_MILLIS = 1000L
  const val MAX_DATA = 1200

  class Frame(val type: Byte, val streamId: Long, val fin: Boolean, val data: ByteArray) {
    fun encode(): ByteArray =
      ByteBuffer.allocate(10 + data.size).put(type).putLong(streamId).put(if (fin) 1 else 0).put(data).array()

    companion object {
      fun parse(packet: ByteArray): Frame? {
        if (packet.size < 10 || packet[0] !in HELLO..CLOSE) return null
        val buffer = ByteBuffer.wrap(packet)
        return Frame(buffer.get(), buffer.getLong(), buffer.get() != 0.toByte(), packet.copyOfRange(10, packet.size))
      }
    }
  }
}
