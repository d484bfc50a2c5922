/*
 * Base of a QUIC stream transport whose subclass supplies the queues and the state. send enqueues
 * the bytes and signals, and state changes are logged through one message format.
 */
package com.intellij.platform.split.connection.network.quic

import com.intellij.openapi.diagnostic.Logger
import com.intellij.platform.split.connection.state.ConnectionState
import com.intellij.platform.split.connection.state.ConnectionStateProperty
import java.util.concurrent.BlockingDeque

abstract class QuicStreamTransport {
  protected val logger: Logger = Logger.getInstance(javaClass)

  abstract val name: String
  abstract val receivedQueue: BlockingDeque<ByteArray>
  abstract val toSendQueue: BlockingDeque<ByteArray>
  abstract val wakeupQueue: BlockingDeque<Boolean>
  abstract val connected: ConnectionStateProperty

  fun send(bytes: ByteArray) {
    // The data is queued before the wakeup, so a consumer woken by it finds the bytes.
    toSendQueue.add(bytes)
    wakeupQueue.add(true)
  }

  /**
   * A missing previous state prints as "none".
   */
  protected fun stateChangeMessage(previous: ConnectionState?, current: ConnectionState): String =
    "$name: state ${previous ?: "none"} -> $current"
}

class QuicTimeoutException(message: String) : java.io.IOException(message)
