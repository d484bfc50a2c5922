/*
 * One reader thread per wrapper receives from the socket and hands out each packet. Ending the
 * lifetime closes the socket, which ends the loop.
 */
package com.intellij.platform.split.connection.network

import com.intellij.openapi.diagnostic.logger
import com.jetbrains.rd.util.lifetime.Lifetime
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

private val logger = logger<DatagramSocketWrapper>()

/** Shares one datagram socket: a reader thread hands each packet to the handlers of its source address, else to the rest. */
class DatagramSocketWrapper(lifetime: Lifetime, private val socket: DatagramSocket) : IDatagramSocketWrapper {
  // Handler lists keyed by source address; a list left empty after removals counts as none, and
  // packets from that source go to the remaining handlers.
  private val byAddress = ConcurrentHashMap<InetSocketAddress, CopyOnWriteArrayList<(ByteArray) -> Unit>>()
  private val remaining = CopyOnWriteArrayList<(InetSocketAddress, ByteArray) -> Unit>()

  override val localAddress: InetSocketAddress? get() = socket.localSocketAddress as? InetSocketAddress

  init {
    thread(isDaemon = true, name = "Datagram reader $localAddress") {
      // The buffer is reused, and each packet is copied to its own length so handlers may keep the
      // array.
      val buffer = ByteArray(65536)
      while (!socket.isClosed) {
        val packet = DatagramPacket(buffer, buffer.size)
        try {
          socket.receive(packet)
        }
        catch (e: Exception) {
          // After close, a failed receive is expected and not logged; the loop check then stops
          // the thread.
          if (!socket.isClosed) logger.warn("Receive failed on $localAddress", e)
          continue
        }
        val from = packet.socketAddress as InetSocketAddress
        val bytes = packet.data.copyOf(packet.length)
        try {
          val handlers = byAddress[from]
          // Handlers run on the reader thread, so a slow one holds up every packet. A throwing
          // handler skips the rest of that packet's handlers but does not stop the loop.
          if (handlers.isNullOrEmpty()) remaining.forEach { it(from, bytes) } else handlers.forEach { it(bytes) }
        }
        catch (e: Throwable) {
          logger.error("Packet handler failed for $from", e)
        }
      }
    }
    lifetime.onTermination { socket.close() }
  }

  override fun send(bytes: ByteArray, address: InetSocketAddress) {
    socket.send(DatagramPacket(bytes, bytes.size, address))
  }

  override fun adviseOnSpecificAddressPackets(lifetime: Lifetime, address: InetSocketAddress, handler: (ByteArray) -> Unit) {
    byAddress.computeIfAbsent(address) { CopyOnWriteArrayList() }.add(handler)
    // Removes only this handler; the address key stays in the map.
    lifetime.onTermination { byAddress[address]?.remove(handler) }
  }

  override fun adviseOnRemainingPackets(lifetime: Lifetime, handler: (InetSocketAddress, ByteArray) -> Unit) {
    remaining.add(handler)
    lifetime.onTermination { remaining.remove(handler) }
  }
}
