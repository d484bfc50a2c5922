// Stand-in for the quiche QUIC engine: connection state machine of the toy protocol, in Kotlin.
package com.jetbrains.quiche.stubs

import com.jetbrains.quiche.stubs.QuicheToyProtocol.CLOSE
import com.jetbrains.quiche.stubs.QuicheToyProtocol.Frame
import com.jetbrains.quiche.stubs.QuicheToyProtocol.HELLO
import com.jetbrains.quiche.stubs.QuicheToyProtocol.HELLO_ACK
import com.jetbrains.quiche.stubs.QuicheToyProtocol.STREAM
import com.ochafik.lang.jnaerator.runtime.NativeSize
import com.sun.jna.Pointer
import com.sun.jna.ptr.LongByReference
import com.sun.jna.ptr.PointerByReference
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

internal object QuicheToyEngine : QuicheLibrary {
  private val DONE = NativeSize(-1)

  private class Config : PointerByReference() {
    var idleMillis = 30_000L
    var protos = ByteArray(0)
  }

  private class Conn(val scid: ByteArray, val config: Config) : PointerByReference() {
    var established = false
    var closed = false
    var closing = false
    var lastReceived = System.currentTimeMillis()
    var helloSentAt = 0L
    val outgoing = ArrayDeque<ByteArray>()
    val streams = LinkedHashMap<Long, ByteArrayOutputStream>()
    val fins = HashSet<Long>()
  }

  private class Iter(val ids: Iterator<Long>) : PointerByReference()

  private fun bool(value: Boolean): Byte = if (value) 1 else 0

  override fun quiche_config_new(version: Int): PointerByReference = Config()

  override fun quiche_config_set_max_idle_timeout(config: PointerByReference, millis: Long) {
    (config as Config).idleMillis = millis
  }

  override fun quiche_config_set_application_protos(config: PointerByReference, protos: ByteArray, length: NativeSize): Int {
    (config as Config).protos = protos.copyOf(length.toInt())
    return 0
  }

  /**
   * The server name and both addresses are ignored here; quiche uses the server name for TLS
   * verification and the local and peer addresses for path handling.
   */
  override fun quiche_connect(serverName: String, scid: ByteArray, scidLength: NativeSize, local: Pointer, localLength: NativeSize,
                              peer: Pointer, peerLength: NativeSize, config: PointerByReference): PointerByReference =
    Conn(scid.copyOf(scidLength.toInt()), config as Config)

  override fun quiche_conn_timeout_as_millis(conn: PointerByReference): Long = quiche_conn_timeout_as_nanos(conn).let { if (it < 0) it else it / 1_000_000 }

  /** Until the idle deadline, or the next HELLO while not established; -1 once closed. */
  override fun quiche_conn_timeout_as_nanos(conn: PointerByReference): Long {
    val c = conn as Conn
    if (c.closed) return -1
    val idle = c.lastReceived + c.config.idleMillis
    val next = if (c.established) idle else minOf(idle, c.helloSentAt + QuicheToyProtocol.HELLO_RESEND_MILLIS)
    return (next - System.currentTimeMillis()).coerceAtLeast(0) * 1_000_000
  }

  /**
   * Datagrams are read here as cleartext toy frames and info is ignored, whereas quiche decrypts
   * QUIC packets and uses the addresses in info to track paths.
   */
  override fun quiche_conn_recv(conn: PointerByReference, buf: ByteBuffer, length: NativeSize, info: quiche_recv_info): NativeSize {
    val c = conn as Conn
    val frame = Frame.parse(ByteArray(length.toInt()).also { buf.duplicate().get(it) }) ?: return NativeSize(-5)
    if (c.closed) return DONE
    c.lastReceived = System.currentTimeMillis()
    when (frame.type) {
      HELLO_ACK -> c.established = true
      STREAM -> {
        c.streams.getOrPut(frame.streamId) { ByteArrayOutputStream() }.write(frame.data)
        if (frame.fin) c.fins.add(frame.streamId)
      }
      CLOSE -> c.closed = true
    }
    return length
  }

  override fun quiche_conn_on_timeout(conn: PointerByReference) {
    val c = conn as Conn
    if (System.currentTimeMillis() >= c.lastReceived + c.config.idleMillis) c.closed = true
  }

  override fun quiche_conn_is_established(conn: PointerByReference): Byte = bool((conn as Conn).established)

  override fun quiche_conn_is_closed(conn: PointerByReference): Byte = bool((conn as Conn).closed)

  /**
   * Always 0 here; quiche reports 1 while a 0-RTT handshake allows early data.
   */
  override fun quiche_conn_is_in_early_data(conn: PointerByReference): Byte = 0

  override fun quiche_conn_readable(conn: PointerByReference): PointerByReference =
    Iter((conn as Conn).streams.keys.filter { conn.streams[it]!!.size() > 0 || it in conn.fins }.iterator())

  override fun quiche_stream_iter_next(iter: PointerByReference, streamId: LongByReference): Byte {
    val ids = (iter as Iter).ids
    if (ids.hasNext()) streamId.value = ids.next() else return 0
    return 1
  }

  /**
   * Does nothing here; quiche frees the iterator's native memory.
   */
  override fun quiche_stream_iter_free(iter: PointerByReference) {}

  /** Copies what fits into [buf] at its position; [fin] gets 1 once the stream's data is all read and the peer has ended it. */
  override fun quiche_conn_stream_recv(conn: PointerByReference, streamId: Long, buf: ByteBuffer, length: NativeSize, fin: ByteBuffer): NativeSize {
    val c = conn as Conn
    val stream = c.streams[streamId] ?: return DONE
    val all = stream.toByteArray()
    val count = minOf(all.size, length.toInt())
    buf.duplicate().put(all, 0, count)
    stream.reset()
    stream.write(all, count, all.size - count)
    val finished = stream.size() == 0 && c.fins.remove(streamId)
    fin.put(0, bool(finished))
    if (finished) c.streams.remove(streamId)
    return NativeSize(count.toLong())
  }

  override fun quiche_conn_stream_send(conn: PointerByReference, streamId: Long, buf: ByteArray, length: NativeSize, fin: Byte): NativeSize {
    val c = conn as Conn
    if (!c.established || c.closing || c.closed) return DONE
    val count = minOf(length.toInt(), QuicheToyProtocol.MAX_DATA)
    c.outgoing.add(Frame(STREAM, streamId, fin != 0.toByte() && count == length.toInt(), buf.copyOf(count)).encode())
    return NativeSize(count.toLong())
  }

  /** Writes the next datagram into [out] at its position: a due HELLO, else queued frames; DONE when there is none. */
  override fun quiche_conn_send(conn: PointerByReference, out: ByteBuffer, length: NativeSize, info: quiche_send_info): NativeSize {
    // info is left unfilled here; quiche writes the datagram's addresses and send time into it.
    val c = conn as Conn
    val now = System.currentTimeMillis()
    val packet = when {
      c.closed -> return DONE
      !c.established && !c.closing && now >= c.helloSentAt + QuicheToyProtocol.HELLO_RESEND_MILLIS -> {
        c.helloSentAt = now
        Frame(HELLO, 0, false, byteArrayOf(c.scid.size.toByte()) + c.scid + c.config.protos).encode()
      }
      else -> c.outgoing.removeFirstOrNull() ?: return DONE
    }
    if (packet.size > length.toInt()) return NativeSize(-2)
    out.duplicate().put(packet)
    if (packet[0] == CLOSE) c.closed = true
    return NativeSize(packet.size.toLong())
  }

  /**
   * The reason bytes are ignored here; quiche carries them in the CONNECTION_CLOSE frame it sends.
   */
  override fun quiche_conn_close(conn: PointerByReference, app: Byte, err: Long, reason: Pointer?, reasonLength: NativeSize): Int {
    val c = conn as Conn
    if (c.closed || c.closing) return -1
    c.closing = true
    c.outgoing.clear()
    c.outgoing.add(Frame(CLOSE, err, app != 0.toByte(), ByteArray(0)).encode())
    return 0
  }

  /**
   * Does nothing here; quiche frees the connection's native memory.
   */
  override fun quiche_conn_free(conn: PointerByReference) {}
}
