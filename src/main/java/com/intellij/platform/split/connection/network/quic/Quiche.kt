/*
 * Kotlin helpers over the native quiche library via JNA: naming and checking error codes,
 * converting bytes, booleans and sizes, setting up the config, and writing socket addresses in C
 * layout.
 */
package com.intellij.platform.split.connection.network.quic

import com.jetbrains.quiche.stubs.QuicheLibrary
import com.ochafik.lang.jnaerator.runtime.NativeSize
import com.sun.jna.Memory
import com.sun.jna.Pointer
import com.sun.jna.ptr.PointerByReference
import java.io.IOException
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.time.Duration

internal object Quiche {
  val library: QuicheLibrary get() = QuicheLibrary.INSTANCE
}

internal object QuicheCommon {
  private val errorNames = listOf("DONE", "BUFFER_TOO_SHORT", "UNKNOWN_VERSION", "INVALID_FRAME", "INVALID_PACKET",
                                  "INVALID_STATE", "INVALID_STREAM_STATE", "INVALID_TRANSPORT_PARAM", "CRYPTO_FAIL",
                                  "TLS_FAIL", "FLOW_CONTROL", "STREAM_LIMIT", "FINAL_SIZE", "CONGESTION_CONTROL")

  val Long.isQuicheErrDone: Boolean get() = this == -1L

  fun Byte.toBoolean(): Boolean = this != 0.toByte()

  fun Boolean.toByte(): Byte = if (this) 1 else 0

  fun Int.toNativeSize(): NativeSize = NativeSize(toLong())

  /**
   * Quiche errors are negative: -1 maps to DONE and -3 to UNKNOWN_VERSION; codes past the list, or
   * non-negative codes, give "error <code>".
   */
  fun getQuicheErrorName(code: Int): String = errorNames.getOrNull(-code - 1) ?: "error $code"

  fun assertQuicheError(what: String, result: Long) {
    // Only negative results throw; zero and positive counts pass.
    if (result < 0) throw IOException("$what: ${getQuicheErrorName(result.toInt())}")
  }
}

internal class QuicheConfig {
  val pointer: PointerByReference = Quiche.library.quiche_config_new(1)

  fun setCommonSensibleOptions(idleTimeout: Duration) {
    // Only the idle timeout is set, in whole milliseconds.
    Quiche.library.quiche_config_set_max_idle_timeout(pointer, idleTimeout.toMillis())
  }

  /** Protocol ids in the wire form: each prefixed by its length. */
  fun setSupportedProtocols(protocols: Array<String>) {
    // For example, ["h3"] gives the bytes 2, 'h', '3'.
    val wire = protocols.flatMap { listOf(it.length.toByte()) + it.toByteArray().toList() }.toByteArray()
    Quiche.library.quiche_config_set_application_protos(pointer, wire, NativeSize(wire.size.toLong()))
  }
}

/** A socket address in the C `sockaddr_in`/`sockaddr_in6` layout (Linux). */
internal class SockAddrI(address: InetSocketAddress) {
  private val bytes = address.address.address
  /**
   * 16 bytes for sockaddr_in, 28 for sockaddr_in6.
   */
  private val length = if (address.address is Inet4Address) 16 else 28
  val quicheSockAddr: Pointer = Memory(length.toLong()).apply {
    // Zeroed first, so the padding and the IPv6 flow info and scope id stay 0.
    clear()
    // The family is written in native byte order: 2 for IPv4, 10 for IPv6 on Linux.
    setShort(0, if (length == 16) 2 else 10)
    // The port goes in network (big-endian) order at offset 2.
    write(2, ByteBuffer.allocate(2).putShort(address.port.toShort()).array(), 0, 2)
    // The address bytes go at offset 4 for IPv4, or at offset 8 for IPv6, after the flow info.
    write(if (length == 16) 4 else 8, bytes, 0, bytes.size)
  }
  val nativeSize: NativeSize get() = NativeSize(length.toLong())

  fun size(): Int = length
}

internal val InetSocketAddress.quicheSockAddr: SockAddrI get() = SockAddrI(this)
