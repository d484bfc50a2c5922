/*
 * Runs the client side of one QUIC connection to a single peer over a datagram socket wrapper,
 * driving the native quiche library through JNA. The constructor subscribes to the peer's
 * datagrams, creates the quiche connection and starts one daemon thread; after creation only that
 * thread uses the connection handle. Each pass of the thread's loop feeds queued datagrams into
 * quiche, runs timeout handling, advances the connection state, copies readable stream data into
 * receivedQueue, writes toSendQueue into stream 4 and flushes outgoing packets to the peer. Other
 * threads talk to it only through the blocking deques and the state property, and lifetime
 * termination joins the thread. Log and error texts are looked up in an encoded string table held
 * by the companion object.
 */
package com.intellij.platform.split.connection.network.quic

import com.intellij.openapi.diagnostic.trace
import com.intellij.platform.split.connection.network.IDatagramSocketWrapper
import com.intellij.platform.split.connection.network.quic.QuicheCommon.isQuicheErrDone
import com.intellij.platform.split.connection.network.quic.QuicheCommon.toBoolean
import com.intellij.platform.split.connection.network.quic.QuicheCommon.toByte
import com.intellij.platform.split.connection.network.quic.QuicheCommon.toNativeSize
import com.intellij.platform.split.connection.state.ClosedState
import com.intellij.platform.split.connection.state.ConnectingState
import com.intellij.platform.split.connection.state.ConnectionStateProperty
import com.intellij.platform.split.connection.state.EstablishedState
import com.intellij.platform.split.connection.state.FailedState
import com.jetbrains.quiche.stubs.quiche_recv_info
import com.jetbrains.quiche.stubs.quiche_send_info
import com.jetbrains.rd.platform.codeWithMe.util.ThreadUtil
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rd.util.reactive.adviseWithPrev
import com.jetbrains.rd.util.string.printToString
import com.ochafik.lang.jnaerator.runtime.NativeSize
import com.sun.jna.Memory
import com.sun.jna.Pointer
import com.sun.jna.ptr.LongByReference
import com.sun.jna.ptr.PointerByReference
import java.io.IOException
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.time.Duration
import java.util.concurrent.BlockingDeque
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.random.Random

/**
 * The caller owns localSocket and peer; this class only subscribes to the socket for the lifetime
 * and sends through it, and it stops all work when the lifetime terminates or the state stops
 * counting as running.
 */
class QuicClientStreamTransport(
  private val lifetime: Lifetime,
  private val localSocket: IDatagramSocketWrapper,
  private val peer: InetSocketAddress,
  private val hostName: String,
  private val idleTimeout: Duration,
) : QuicStreamTransport() {
  /**
   * Decoded prefix followed by the peer address; it starts nearly every log line, which tells
   * apart several transports in one log.
   */
  override val name: String = decodeString(248246580 + (-5195).toChar().code, -248246580 + -(-6402).toChar().code,
                                           131486377112016L.toInt()) + peer + ""
  /**
   * Native quiche connection handle, set in init by quicConnection. It is freed in the finally
   * block of quicThread, so nothing may use it once that thread has ended.
   */
  private val connection: PointerByReference
  private val myConnectionState = ConnectionStateProperty()
  /**
   * Hands datagrams from the socket callback thread to the QUIC thread; each entry pairs an
   * address with the raw bytes, and the QUIC thread takes ownership of the array.
   */
  private val socketReceivedDatagrams = LinkedBlockingQueue<Pair<InetSocketAddress, ByteArray>>()
  /**
   * Gets one new array per successful stream read, in the order quiche reports readable streams.
   */
  override val receivedQueue: BlockingDeque<ByteArray> = LinkedBlockingDeque()
  /**
   * Consumed from the head; any part quiche does not accept is pushed back to the head, so stream
   * byte order is kept.
   */
  override val toSendQueue: BlockingDeque<ByteArray> = LinkedBlockingDeque()
  /**
   * Only the presence of an element matters: any element ends the QUIC thread's timed wait early,
   * and the Boolean value is never read.
   */
  override val wakeupQueue: BlockingDeque<Boolean> = LinkedBlockingDeque()
  /**
   * Throws during construction if the socket has no local address, so the thread is never started
   * in that case.
   */
  private val localSockAddress: SockAddrI = localSocket.localAddress!!.quicheSockAddr
  private val peerSockAddr: SockAddrI = peer.quicheSockAddr

  init {
    // Logs every state transition; previous is empty for the first value, hence asNullable.
    myConnectionState.adviseWithPrev(lifetime) { previous, current ->
      logger.info(stateChangeMessage(previous.asNullable, current))
    }

    // Only datagrams from peer arrive here, so the queued pair always carries peer as its address.
    // The wakeup token makes the loop process the datagram at once instead of waiting out the
    // quiche timeout.
    localSocket.adviseOnSpecificAddressPackets(lifetime, peer) { datagramBytes ->
      val seed = 101217808237975L
      logger.trace {
        name + decodeString(-1685953410 + -(-1055).toChar().code, -1686084480 - -(-7503).toChar().code, seed.toInt()) +
        peer.printToString() +
        decodeString(-1685953410 + -(-1054).toChar().code, -1685953410 + -(-396).toChar().code, seed.toInt()) +
        datagramBytes.size
      }
      socketReceivedDatagrams.add(peer to datagramBytes)
      wakeupQueue.add(true)
    }

    // Datagrams from any other address are only trace-logged and then dropped; they never reach
    // quiche.
    localSocket.adviseOnRemainingPackets(lifetime) { address, datagramBytes ->
      val seed = 59664547623592L
      logger.trace {
        name + decodeString(-1138080810 - -23512, 1138080810 - 30222, seed.toInt()) +
        address.printToString() +
        decodeString(-1138080810 - -23501, -1138080810 - -19807, seed.toInt()) +
        datagramBytes.size
      }
    }

    // Queued before the thread exists, so its first poll returns at once and the first pass sends
    // the initial handshake packets without waiting.
    wakeupQueue.add(true)

    // Created after the subscriptions; datagrams that arrive before the thread starts simply wait
    // in socketReceivedDatagrams.
    connection = quicConnection()
    val seed = 131486377112016L
    logger.trace { name + decodeString(248246580 + (-5194).toChar().code, -248246580 + -(-27896).toChar().code, seed.toInt()) }
    // Daemon so it cannot keep the JVM alive, and at maximum priority; the thread name is a
    // decoded prefix plus the peer address.
    val quicThread = thread(isDaemon = true,
                            name = decodeString(248246580 + (-5193).toChar().code, 248246580 + (-25015).toChar().code,
                                                seed.toInt()) + peer,
                            priority = Thread.MAX_PRIORITY) {
      quicThread()
    }
    // The loop sees termination only after its current wait ends, which takes at most the quiche
    // timeout, or one second when none is set. The join comes first, so ClosedState is set only
    // once the loop has stopped or the join has given up.
    lifetime.onTermination {
      val seed = 98178152266924L
      logger.trace { name + decodeString(-505143780 - 19569, 505143780 + 12927, seed.toInt()) }
      ThreadUtil.gracefullyJoinThread(quicThread)
      myConnectionState.trySet(ClosedState)
    }
  }

  /**
   * Exposes the same property the QUIC thread updates, so observers see Connecting, Established,
   * Closed and Failed transitions as they happen.
   */
  override val connected: ConnectionStateProperty
    get() = myConnectionState

  /**
   * Builds the quiche connection: a random 16-byte source connection id, a config with the idle
   * timeout and two supported application protocols, and the local and peer socket addresses.
   * hostName is passed as the server name for the TLS handshake. Returns the native handle.
   */
  private fun quicConnection(): PointerByReference {
    val seed = 66237568844568L
    // A fresh random id for each transport, 16 bytes, which is within QUIC's 20-byte limit for
    // connection ids.
    val connectionId = Random.nextBytes(16)

    val quicheConfig = QuicheConfig().apply {
      setCommonSensibleOptions(idleTimeout)
      setSupportedProtocols(arrayOf(
        decodeString(583261500 - (-20720).toChar().code, 583261500 - (-32609).toChar().code, seed.toInt()),
        decodeString(583261500 - (-20721).toChar().code, 583261500 - (-11469).toChar().code, seed.toInt())
      ))
    }

    return Quiche.library.quiche_connect(
      hostName,
      connectionId,
      NativeSize(connectionId.size.toLong()),
      localSockAddress.quicheSockAddr,
      localSockAddress.nativeSize,
      peerSockAddr.quicheSockAddr,
      peerSockAddr.nativeSize,
      quicheConfig.pointer
    )
  }

  /**
   * Event loop that owns the connection until it ends. Each pass waits, receives, handles
   * timeouts, updates state, reads streams, writes queued data and flushes packets, in that order,
   * so packets produced by any step leave within the same pass. On an InterruptedException it
   * exits quietly, and on any other Throwable it sets FailedState; in every case it frees the
   * connection.
   */
  private fun quicThread() {
    val seed = 127914494147826L
    // Native block reused for every quiche_send_info struct, so no allocation happens per packet;
    // cleared in finally.
    val memory = Memory(512L)

    try {
      // 65536 bytes serves both as the stream read target and as the outgoing packet buffer; each
      // stream read is copied out before the send phase overwrites it.
      val outBuffer = ByteBuffer.allocate(65536)
      // One byte that quiche_conn_stream_recv sets to the stream's fin flag.
      val streamBuffer = ByteBuffer.allocate(1)

      logger.info(name + decodeString(1778095620 + 31681, 1778095620 + (-7262).toChar().code, seed.toInt()))
      while (ConnectionStateProperty.isRunning(myConnectionState)) {
        logger.trace {
          name + decodeString(1778095620 + 31678, 1778095620 + (-19146).toChar().code, seed.toInt()) +
          Quiche.library.quiche_conn_timeout_as_millis(connection) +
          decodeString(1778095620 + 31679, -1778095620 - 28730, seed.toInt())
        }
        // quiche reports "no timer" as an unsigned 64-bit maximum, which reads as a negative
        // signed long; that case is replaced with one second so the loop still wakes regularly.
        val timeoutNanos = Quiche.library.quiche_conn_timeout_as_nanos(connection).let { if (it < 0) 1_000_000_000L else it }

        // Returns early on any wakeup token, otherwise after the timeout; the result is ignored,
        // and extra queued tokens only cause extra passes.
        wakeupQueue.poll(timeoutNanos, TimeUnit.NANOSECONDS)

        // Checked again after the wait, because termination or a state change from another thread
        // can happen while blocked.
        if (lifetime.isNotAlive || !ConnectionStateProperty.isRunning(myConnectionState)) {
          val state = myConnectionState.value
          logger.info(name + decodeString(1778095620 + 31676, 1778095620 + 27216, seed.toInt()) + state +
                      decodeString(1778095620 + 31677, 1778095620 + (-27933).toChar().code, seed.toInt()) + lifetime.isAlive)
          break
        }

        // Drains every queued datagram before timeout handling and reading, so quiche sees all
        // received packets in this pass.
        while (true) {
          val (address, ownedBuffer) = socketReceivedDatagrams.poll() ?: break
          logger.trace {
            name + decodeString(1778095620 + 31706, -1778095620 + -(-28519).toChar().code, seed.toInt()) +
            address.printToString() +
            decodeString(1778095620 + 31707, -1778095620 + -(-13215).toChar().code, seed.toInt()) +
            ownedBuffer.size.toNativeSize()
          }

          // Every datagram is reported as coming from peer and arriving at the local address,
          // matching the only source the subscription delivers.
          val recv = quiche_recv_info(peerSockAddr.quicheSockAddr, peerSockAddr.size(),
                                      localSockAddress.quicheSockAddr, localSockAddress.size())

          val res = Quiche.library.quiche_conn_recv(connection,
                                                    ByteBuffer.wrap(ownedBuffer),
                                                    ownedBuffer.size.toNativeSize(),
                                                    recv).toLong()
          // An exception raised here leaves the loop and reaches the Throwable handler, which
          // marks the connection failed.
          QuicheCommon.assertQuicheError(decodeString(1778095620 + 31704, -1778095620 - 27183, seed.toInt()), res)
        }

        // Called on every pass, not only when the wait timed out.
        Quiche.library.quiche_conn_on_timeout(connection)

        // The only path from Connecting to Established; it is rechecked each pass after new
        // packets have been processed.
        if (myConnectionState.value == ConnectingState) {
          val isEstablished = Quiche.library.quiche_conn_is_established(connection).toBoolean()
          logger.trace {
            name + decodeString(1778095620 + 31705, -1778095620 + -(-29339).toChar().code, seed.toInt()) + isEstablished
          }
          if (isEstablished) {
            myConnectionState.set(EstablishedState)
          }
        }

        // A closed connection ends the loop: after establishment it counts as a normal close,
        // while still Connecting it becomes a failure with a timeout exception. In other states
        // the loop goes on, and its condition decides what happens next.
        if (Quiche.library.quiche_conn_is_closed(connection).toBoolean()) {
          val state = myConnectionState.value
          if (state == EstablishedState) {
            myConnectionState.set(ClosedState)
            break
          }
          if (state == ConnectingState) {
            myConnectionState.set(FailedState(QuicTimeoutException(
              decodeString(1778095620 + 31702, 1778095620 + (-14938).toChar().code, seed.toInt()))))
            break
          }
        }

        // Reads only in states the property treats as readable. The iterator is native and must be
        // freed, hence the try and finally around it.
        if (ConnectionStateProperty.isReadable(myConnectionState)) {
          val iterator = Quiche.library.quiche_conn_readable(connection)
          try {
            while (true) {
              val stream = LongByReference()
              val hasNext = Quiche.library.quiche_stream_iter_next(iterator, stream).toBoolean()

              if (!hasNext) {
                break
              }

              // Reads up to 65536 bytes from the current stream into outBuffer. Data from all
              // streams goes to the same receivedQueue without its stream id; one read is done per
              // stream per pass, and the stream is reported again later if data remains.
              val recvResult = Quiche.library.quiche_conn_stream_recv(connection, stream.value, outBuffer, outBuffer.capacity().toNativeSize(), streamBuffer).toLong()
              QuicheCommon.assertQuicheError(decodeString(1778095620 + 31703, -1778095620 + -(-18872).toChar().code, seed.toInt()), recvResult)

              logger.trace {
                name + decodeString(1778095620 + 31700, -1778095620 + -(-7959).toChar().code, seed.toInt()) +
                stream.value + " " + recvResult +
                decodeString(1778095620 + 31701, -1778095620 + -(-12177).toChar().code, seed.toInt())
              }
              // Copies exactly the bytes read; a read of 1200 bytes yields a 1200-byte array,
              // independent of outBuffer's later contents.
              receivedQueue.add(outBuffer.array().copyOf(recvResult.toInt()))

              // The one-byte buffer receives the stream's fin flag
              if (streamBuffer.get(0).toBoolean()) {
                logger.info(name + decodeString(1778095620 + 31698, -1778095620 + -(-27142).toChar().code, seed.toInt()))
                // A fin from the peer closes the whole connection as an application close with
                // error code 0 and no reason; a negative result is only logged.
                val closeResult = Quiche.library.quiche_conn_close(connection, true.toByte(), 0L, Pointer.NULL, 0.toNativeSize())
                if (closeResult < 0) {
                  logger.warn(decodeString(1778095620 + 31699, -1778095620 + -(-9550).toChar().code, seed.toInt()) +
                              QuicheCommon.getQuicheErrorName(closeResult))
                }
                myConnectionState.set(ClosedState)
                // Stops iterating streams only; the iterator is still freed, the current pass
                // still flushes the close packets, and the loop condition then sees ClosedState.
                break
              }
            }
          }
          finally {
            Quiche.library.quiche_stream_iter_free(iterator)
          }
        }

        val isEstablished = Quiche.library.quiche_conn_is_established(connection).toBoolean()
        val isInEarlyData = Quiche.library.quiche_conn_is_in_early_data(connection).toBoolean()
        logger.trace {
          name + decodeString(1778095620 + 31696, -1778095620 - 32375, seed.toInt()) + isEstablished +
          decodeString(1778095620 + 31697, 1778095620 + 29771, seed.toInt()) + isInEarlyData
        }

        // Data may be written once the handshake is done or while early data is allowed.
        if (isEstablished || isInEarlyData) {
          while (true) {
            val streamToSend: ByteArray = toSendQueue.poll() ?: break

            // All outgoing data goes to stream 4, a client-initiated bidirectional stream under
            // QUIC's stream numbering, and fin is never set, so the stream stays open.
            val sentToStreamBytes = Quiche.library.quiche_conn_stream_send(connection, 4, streamToSend, streamToSend.size.toNativeSize(), false.toByte()).toLong()

            // Done means quiche cannot take any bytes now; the whole array goes back to the head
            // and writing stops for this pass.
            if (sentToStreamBytes.isQuicheErrDone) {
              logger.trace {
                decodeString(1778095620 + 31694, -1778095620 + -(-23302).toChar().code, seed.toInt()) + streamToSend.size + ""
              }
              addToSendQueue(streamToSend)
              break
            }

            QuicheCommon.assertQuicheError(decodeString(1778095620 + 31695, 1778095620 + (-12257).toChar().code, seed.toInt()), sentToStreamBytes)

            // quiche reporting more bytes than were offered is treated as a fatal error, which the
            // Throwable handler turns into FailedState.
            if (sentToStreamBytes > streamToSend.size) {
              throw IOException(decodeString(1778095620 + 31692, 1778095620 + 30897, seed.toInt()) + sentToStreamBytes +
                                decodeString(1778095620 + 31693, -1778095620 + -(-14215).toChar().code, seed.toInt()) +
                                streamToSend.size + "")
            }

            // A partial write puts the rest back at the head: offering 3000 bytes and having 1200
            // accepted queues an 1800-byte copy, which the next poll takes again. If nothing was
            // accepted, the loop stops so it does not spin on the same array.
            if (sentToStreamBytes < streamToSend.size) {
              logger.trace {
                name + decodeString(1778095620 + 31722, 1778095620 + (-25650).toChar().code, seed.toInt()) +
                sentToStreamBytes +
                decodeString(1778095620 + 31723, 1778095620 + (-28328).toChar().code, seed.toInt()) +
                streamToSend.size + ""
              }
              addToSendQueue(streamToSend.copyOfRange(sentToStreamBytes.toInt(), streamToSend.size))
              if (sentToStreamBytes == 0L) {
                break
              }
            }
          }
        }

        // Pulls packets out of quiche until it reports Done, sending each one at once, so all data
        // produced in this pass is on the wire before the next wait.
        while (true) {
          // Resets the position so each packet is written from the start of outBuffer.
          outBuffer.rewind()
          logger.trace {
            name + decodeString(1778095620 + 31720, 1778095620 + (-31512).toChar().code, seed.toInt()) +
            outBuffer.capacity() +
            decodeString(1778095620 + 31721, -1778095620 - 31599, seed.toInt()) +
            outBuffer.printToString()
          }
          // Wraps the reused native memory; the addresses quiche writes into it are not read,
          // since every packet goes to peer.
          val sendInfo = quiche_send_info(memory)
          val write = Quiche.library.quiche_conn_send(connection, outBuffer, outBuffer.capacity().toNativeSize(), sendInfo).toLong()
          logger.trace {
            name + decodeString(1778095620 + 31718, 1778095620 + (-31843).toChar().code, seed.toInt()) + write +
            decodeString(1778095620 + 31719, 1778095620 + 28862, seed.toInt())
          }

          if (write.isQuicheErrDone) {
            break
          }

          QuicheCommon.assertQuicheError(decodeString(1778095620 + 31716, -1778095620 + -(-19121).toChar().code, seed.toInt()), write)
          logger.trace {
            name + decodeString(1778095620 + 31717, 1778095620 + (-24920).toChar().code, seed.toInt()) + write +
            decodeString(1778095620 + 31714, -1778095620 + -(-16850).toChar().code, seed.toInt())
          }

          try {
            logger.trace {
              name + decodeString(1778095620 + 31715, 1778095620 + (-10857).toChar().code, seed.toInt()) + write +
              decodeString(1778095620 + 31712, 1778095620 + (-25998).toChar().code, seed.toInt()) +
              localSocket.localAddress.printToString() +
              decodeString(1778095620 + 31713, 1778095620 + (-22540).toChar().code, seed.toInt()) +
              peer.printToString()
            }
            // Copies only the packet's length so the socket gets its own array, while outBuffer is
            // reused for the next packet.
            val packet = outBuffer.array().copyOf(write.toInt())
            localSocket.send(packet, peer)
          }
          catch (e: IOException) {
            logger.warn(name + decodeString(1778095620 + 31708, -1778095620 + -(-6003).toChar().code, seed.toInt()) + e.message, e)
          }
        }
      }
    }
    catch (e: InterruptedException) {
      // The state is not changed here; interruption is handled as a shutdown, and the termination
      // handler sets ClosedState.
      logger.info(name + decodeString(1778095620 + 31738, 1778095620 + (-31297).toChar().code, seed.toInt()))
    }
    catch (t: Throwable) {
      logger.warn(name + decodeString(1778095620 + 31736, -1778095620 + -(-21927).toChar().code, seed.toInt()) + t.message, t)
      // Any other error, including those raised for quiche results, fails the connection, and the
      // loop condition then keeps it from being restarted.
      myConnectionState.set(FailedState(t))
    }
    finally {
      // Runs on every exit path; after this the handle is gone, and any later quiche call with it
      // would use freed native memory.
      Quiche.library.quiche_conn_free(connection)
      memory.clear()
      logger.info(name + decodeString(1778095620 + 31739, -1778095620 + -(-23980).toChar().code, seed.toInt()))
    }
  }

  /**
   * Puts data back at the head so it is sent before anything queued after it, and adds a wakeup
   * token so the loop retries soon even if nothing else arrives.
   */
  private fun addToSendQueue(arr: ByteArray) {
    toSendQueue.addFirst(arr)
    wakeupQueue.add(true)
  }

  /**
   * Holds the encoded string table built once at class load and a same-sized cache of decoded
   * entries filled on demand.
   */
  companion object {
    private val encodedStrings: Array<String?>
    private val decodedStrings: Array<String?>

    init {
      // Exactly 60 slots; both data parts together must yield that many chunks or the store goes
      // out of bounds.
      val strings = arrayOfNulls<String>(60)
      var count = 0
      // Each chunk is preceded by one char giving its length, except the first, whose length is
      // set separately; position starts at -1 so the increment at the top of the loop lands on the
      // chunk's first char.
      var data = "XV\u0009|Wr'X\u0001X\u0001X\u0001X\u0001X\u0008Q\u0003\u0092âìv\u0093\u008a\u000a\u009e\u001cWíh@qÃ\u0080Ñ\u0005\u000eÕy8\u0091\u000cP ¶\u0082AY\u0095Ä\u009f\u0087¦Å\u000c\u0089\u008b\u008d÷&÷y\u0011\u0002=\u0015\u0093\u0001X\u0009Î)]K)\u0094YU\u008f\u000d+Hæzµ\u001b\u005cAGYE\u009f¹\u0003hÄÐ\u000e~\u009cKýå@WÈ\u000aÃ\u0003\u0008=\u009e\u0009®\u00ad\u0097Ã(\u009aaOÿ\u0010I?n\u009c¯Ê-øuÄýÀ\u009c\u0098\u005c\u008b\u0007\u001a \u0013wûº/\u000d\u0014\u0093\u0094`ñF\u0091\u0007eØÓº°\u000f\u0000\u0091\u0092[\u0011bÿó\u0082fBJ<ÿÑ"
      var dataLength = data.length
      var chunkLength = '\b'.code
      var position = -1
      var key = 15
      var lastPart = false
      // Each pass reads one chunk: with length 8 and position -1, it takes chars 0 to 7, moves
      // position to 8 and reads the next length from there; the next increment skips that length
      // char.
      while (true) {
        position++
        val chars = data.substring(position, position + chunkLength).toCharArray()
        var index = 0
        do {
          // Each char is XORed with the part's key combined with one of seven values chosen by the
          // char's index modulo 7, so the same byte decodes differently at different places.
          val mix = when (index % 7) {
            0 -> 122
            1 -> 116
            2 -> 43
            3 -> 94
            4 -> 117
            5 -> 80
            else -> 5
          }
          chars[index] = (chars[index].code xor (key xor mix)).toChar()
          index++
        } while (index < chars.size)
        strings[count++] = String(chars).intern()
        position += chunkLength
        if (position < dataLength) {
          chunkLength = data[position].code
          continue
        }
        // After the first part runs out, a second part is handled with its own first chunk length
        // of 33 and key 106, and the loop ends when that part is used up.
        if (lastPart) {
          break
        }
        data = "\u0083©\u000cy_Ë*¢Ò\u0091æÒÂMEd?\u0003;5¾»@þ¿ÀÆU2\u0014\u0092T\u008b\u000bÝ\u008d³Ù\u001c#b\u0081þ,\u0097\u000eB\u0002\u0004öêÏ¼54\u008aî;Å\u0086\u00062TX'\u000fÑ\u0018Oc±ÖÅ\u0002ñA\u0008:TÀw\u008f\u0002ç\u001fÁ\u009cä\u008d 1d\u0012\u0000Iø\u009b\u0082\u0087¼5\u0083Ø(iz\u00809f\u0097ó\u000ey\u009b\u00a0Ó\u009eºÇ!LõRñ÷[\u000d'ªkçáaõº\u007fQ\u00841ö\u0014,\u0012\u008d*Û]\u009aZñÎ~#²3@ÝðÏ/3\u000b\u0017\u0097Î\u009a³K\u0097\u008d@\u0081R\u000c\u009e¢Û<\u0011\u009fÃ\u0010ÀÔ\u0006\u000f\u000aSótÓ\u008aO4Ì7x\u000bD\u000c\u008a\u0005Û\u009fbîQD\u001c\u0004Î\u001aØ\u0016\u00096\u001a\u009aå,½Æ8Â\u0002:]\u000b\u0015/ìD±x\u0012T\u0099\u0091-\u0006\u000d;¿Êól\u0009Þ§ùï\u008b\u0091¼\u0016É\u000e»\u0005-\u0012\u000eÒÐ2\u0003Tú\u0012¡l\u000c\u0009è?°ã#\u0019\u005c\u0091\u0095h±\u000a\u007f\u000fvW\u008aû\u0017®2\u0015\u000c\u0017Óü×\u009bÏ\u0016Õg<J\u0012\u0004%f¬á\u0001=\u0001=\u000f\u008aèÈ«]d¤U\u0022*\u0092Sk\u0015ò\u0001=\u000d\u0022À\u0013¥eÎ¨5¯©\u00ad\u0019\u0097\u0009R'\u0007C¥^Ê\u0087°\u000a\u0016P\u009a¸§\u008aY\u0083+û\u0001=\u0001=\u0001=\u0010\u001b³9Ä\u008c\u0008\u0080i\u0009?»v\u009d\u0087µ¡\u0009\u008a\u0002ÙêVÒÏþ7\u0001=\u0001=\u0018H\u009cS2Ú¶%\u009aMùÒMz\u0009\u0085í\u0019\u001byyõ½\u001cV\u0010\u000frgô\u005c\u0003Ù\u0097_\u0090ü\u0089i\u0010¼}"
        dataLength = data.length
        chunkLength = '!'.code
        position = -1
        key = 106
        lastPart = true
      }
      // Entries here are still encoded; decodeString applies a second layer before a text is used.
      encodedStrings = strings
      decodedStrings = arrayOfNulls(60)
    }

    // Decodes an entry of the encoded string table on first use and caches it
    private fun decodeString(slot: Int, mask: Int, key: Int): String {
      // The call's slot and key select a table index, masked to 16 bits; it must fall in 0 to 59
      // or the array access throws.
      val index = (slot xor key xor 0x2d3c) and 0xffff
      if (decodedStrings[index] == null) {
        val chars = encodedStrings[index]!!.toCharArray()
        // The low byte of the entry's first char picks a per-entry offset from a fixed 256-value
        // table.
        val offset = when (chars[0].code and 0xff) {
          0 -> 175
          1 -> 238
          2 -> 43
          3 -> 57
          4 -> 5
          5 -> 20
          6 -> 21
          7 -> 93
          8 -> 61
          9 -> 222
          10 -> 190
          11 -> 117
          12 -> 213
          13 -> 207
          14 -> 86
          15 -> 136
          16 -> 116
          17 -> 53
          18 -> 80
          19 -> 40
          20 -> 87
          21 -> 34
          22 -> 188
          23 -> 15
          24 -> 230
          25 -> 3
          26 -> 158
          27 -> 37
          28 -> 17
          29 -> 243
          30 -> 201
          31 -> 156
          32 -> 227
          33 -> 171
          34 -> 125
          35 -> 252
          36 -> 169
          37 -> 49
          38 -> 2
          39 -> 99
          40 -> 197
          41 -> 234
          42 -> 111
          43 -> 26
          44 -> 154
          45 -> 109
          46 -> 35
          47 -> 191
          48 -> 56
          49 -> 148
          50 -> 41
          51 -> 24
          52 -> 192
          53 -> 245
          54 -> 123
          55 -> 162
          56 -> 32
          57 -> 217
          58 -> 72
          59 -> 164
          60 -> 129
          61 -> 107
          62 -> 44
          63 -> 187
          64 -> 105
          65 -> 8
          66 -> 226
          67 -> 14
          68 -> 18
          69 -> 84
          70 -> 135
          71 -> 220
          72 -> 225
          73 -> 134
          74 -> 103
          75 -> 88
          76 -> 242
          77 -> 10
          78 -> 55
          79 -> 212
          80 -> 128
          81 -> 208
          82 -> 121
          83 -> 244
          84 -> 172
          85 -> 223
          86 -> 240
          87 -> 25
          88 -> 82
          89 -> 45
          90 -> 194
          91 -> 97
          92 -> 39
          93 -> 239
          94 -> 100
          95 -> 139
          96 -> 255
          97 -> 58
          98 -> 249
          99 -> 73
          100 -> 193
          101 -> 141
          102 -> 69
          103 -> 74
          104 -> 165
          105 -> 50
          106 -> 9
          107 -> 89
          108 -> 52
          109 -> 12
          110 -> 186
          111 -> 38
          112 -> 4
          113 -> 0
          114 -> 124
          115 -> 115
          116 -> 36
          117 -> 22
          118 -> 59
          119 -> 235
          120 -> 92
          121 -> 151
          122 -> 118
          123 -> 131
          124 -> 7
          125 -> 147
          126 -> 170
          127 -> 66
          128 -> 11
          129 -> 167
          130 -> 95
          131 -> 153
          132 -> 96
          133 -> 185
          134 -> 110
          135 -> 174
          136 -> 180
          137 -> 204
          138 -> 221
          139 -> 81
          140 -> 161
          141 -> 54
          142 -> 106
          143 -> 199
          144 -> 237
          145 -> 101
          146 -> 229
          147 -> 149
          148 -> 195
          149 -> 140
          150 -> 209
          151 -> 85
          152 -> 1
          153 -> 70
          154 -> 231
          155 -> 150
          156 -> 126
          157 -> 157
          158 -> 127
          159 -> 120
          160 -> 241
          161 -> 13
          162 -> 210
          163 -> 130
          164 -> 246
          165 -> 83
          166 -> 119
          167 -> 142
          168 -> 90
          169 -> 177
          170 -> 247
          171 -> 205
          172 -> 102
          173 -> 203
          174 -> 138
          175 -> 27
          176 -> 28
          177 -> 228
          178 -> 200
          179 -> 236
          180 -> 94
          181 -> 251
          182 -> 196
          183 -> 68
          184 -> 63
          185 -> 6
          186 -> 179
          187 -> 211
          188 -> 29
          189 -> 163
          190 -> 146
          191 -> 114
          192 -> 47
          193 -> 75
          194 -> 19
          195 -> 122
          196 -> 108
          197 -> 181
          198 -> 254
          199 -> 133
          200 -> 160
          201 -> 104
          202 -> 79
          203 -> 250
          204 -> 182
          205 -> 168
          206 -> 178
          207 -> 33
          208 -> 137
          209 -> 183
          210 -> 189
          211 -> 198
          212 -> 113
          213 -> 23
          214 -> 216
          215 -> 60
          216 -> 152
          217 -> 206
          218 -> 46
          219 -> 30
          220 -> 98
          221 -> 112
          222 -> 176
          223 -> 76
          224 -> 184
          225 -> 144
          226 -> 31
          227 -> 64
          228 -> 215
          229 -> 173
          230 -> 62
          231 -> 91
          232 -> 155
          233 -> 218
          234 -> 51
          235 -> 67
          236 -> 202
          237 -> 48
          238 -> 253
          239 -> 166
          240 -> 78
          241 -> 71
          242 -> 77
          243 -> 159
          244 -> 224
          245 -> 145
          246 -> 219
          247 -> 232
          248 -> 248
          249 -> 143
          250 -> 16
          251 -> 214
          252 -> 132
          253 -> 65
          254 -> 42
          else -> 233
        }
        // Two running byte keys come from the low and high bytes of mask XOR key, each minus the
        // offset and wrapped into 0 to 255; a low byte of 10 with offset 20 gives -10, which
        // becomes 246.
        val mixed = mask xor key
        var evenKey = (mixed and 0xff) - offset
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - offset
        if (oddKey < 0) {
          oddKey += 256
        }
        // Even and odd positions use separate keys. After each char, its key is rotated right by 3
        // bits within a byte and XORed with the just-decoded char, so every char depends on all
        // earlier chars at the same parity.
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        // Cached interned, so later calls for the same index skip decoding and return the same
        // String instance.
        decodedStrings[index] = String(chars).intern()
      }
      return decodedStrings[index]!!
    }
  }
}
