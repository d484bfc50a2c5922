// Stand-in for the quiche QUIC library binding: a cleartext toy protocol over datagrams (see QuicheToyProtocol).
package com.jetbrains.quiche.stubs

import com.ochafik.lang.jnaerator.runtime.NativeSize
import com.sun.jna.Pointer
import com.sun.jna.ptr.LongByReference
import com.sun.jna.ptr.PointerByReference
import java.nio.ByteBuffer

@Suppress("FunctionName")
interface QuicheLibrary {
  fun quiche_config_new(version: Int): PointerByReference
  fun quiche_config_set_max_idle_timeout(config: PointerByReference, millis: Long)
  fun quiche_config_set_application_protos(config: PointerByReference, protos: ByteArray, length: NativeSize): Int
  fun quiche_connect(serverName: String, scid: ByteArray, scidLength: NativeSize, local: Pointer, localLength: NativeSize,
                     peer: Pointer, peerLength: NativeSize, config: PointerByReference): PointerByReference
  fun quiche_conn_timeout_as_millis(conn: PointerByReference): Long
  fun quiche_conn_timeout_as_nanos(conn: PointerByReference): Long
  fun quiche_conn_recv(conn: PointerByReference, buf: ByteBuffer, length: NativeSize, info: quiche_recv_info): NativeSize
  fun quiche_conn_on_timeout(conn: PointerByReference)
  fun quiche_conn_is_established(conn: PointerByReference): Byte
  fun quiche_conn_is_closed(conn: PointerByReference): Byte
  fun quiche_conn_is_in_early_data(conn: PointerByReference): Byte
  fun quiche_conn_readable(conn: PointerByReference): PointerByReference
  fun quiche_stream_iter_next(iter: PointerByReference, streamId: LongByReference): Byte
  fun quiche_stream_iter_free(iter: PointerByReference)
  fun quiche_conn_stream_recv(conn: PointerByReference, streamId: Long, buf: ByteBuffer, length: NativeSize, fin: ByteBuffer): NativeSize
  fun quiche_conn_stream_send(conn: PointerByReference, streamId: Long, buf: ByteArray, length: NativeSize, fin: Byte): NativeSize
  fun quiche_conn_send(conn: PointerByReference, out: ByteBuffer, length: NativeSize, info: quiche_send_info): NativeSize
  fun quiche_conn_close(conn: PointerByReference, app: Byte, err: Long, reason: Pointer?, reasonLength: NativeSize): Int
  fun quiche_conn_free(conn: PointerByReference)

  companion object {
    // Unlike a JNA binding, which loads the native quiche library, this instance is the in-process
    // toy engine.
    val INSTANCE: QuicheLibrary = QuicheToyEngine
  }
}

@Suppress("ClassName", "unused")
class quiche_recv_info(val from: Pointer, val from_len: Int, val to: Pointer, val to_len: Int)

/**
 * quiche's C send info holds source and destination addresses and a send time; this class keeps
 * only one pointer.
 */
@Suppress("ClassName", "unused")
class quiche_send_info(val memory: Pointer)
