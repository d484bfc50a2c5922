/*
 * Keeps one wire per client id, each built with its own transport. A wire's state drives its
 * connected flag and its ping channel, and its byte counters feed the rates that takeSpeeds
 * computes.
 */
package com.intellij.platform.split.connection.core.wire.storage

import com.intellij.codeWithMe.ClientId
import com.intellij.platform.split.connection.core.ConnectionState
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.Property
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.time.Duration

/** The wires of the connected clients, by client. */
class WireStorage {
  private val entries = ConcurrentHashMap<ClientId, WireEntry>()

  fun addEntry(entry: WireEntry) {
    // Replaces any entry for the same client.
    entries[entry.clientId] = entry
  }

  fun findEntry(clientId: ClientId): WireEntry? = entries[clientId]

  /**
   * Returns a sorted snapshot, so callers get a stable order and later adds don't change it.
   */
  fun allEntries(): List<WireEntry> = entries.values.sortedBy { it.clientId.value }

  /**
   * Null when the client has no entry or its wire is not CONNECTED.
   */
  fun findPingChannel(clientId: ClientId): PingChannel? = findEntry(clientId)?.transport()?.wire()?.pingChannel()
}

class WireEntry(val clientId: ClientId) {
  private val transport = WireTransport(Wire())

  fun transport(): WireTransport = transport
}

class WireTransport(private val wire: Wire) {
  fun wire(): Wire = wire
}

class Wire {
  private val state = Property(ConnectionState.DISCONNECTED)
  private val connectedProperty = Property(false)
  val connected: IPropertyView<Boolean> get() = connectedProperty

  /** Round-trip times measured by the ping channel, in milliseconds. */
  val directPings: IProperty<Int> = Property(0)
  val uiPings: IProperty<Int> = Property(0)

  val sentBytes = AtomicLong()
  val receivedBytes = AtomicLong()
  /**
   * Holds the time in ns and both counters as of the last takeSpeeds call; it starts at
   * construction with zero bytes.
   */
  private var lastSample = longArrayOf(System.nanoTime(), 0, 0)

  @Volatile
  private var pingChannel: PingChannel? = null

  init {
    // each connection gets its own ping channel
    state.advise(Lifetime.Eternal) {
      // The first call comes at once with DISCONNECTED, clearing both the channel and the flag; a
      // new channel's delay starts at zero.
      pingChannel = if (it == ConnectionState.CONNECTED) PingChannel() else null
      connectedProperty.set(it == ConnectionState.CONNECTED)
    }
  }

  fun state(): IProperty<ConnectionState> = state

  fun pingChannel(): PingChannel? = pingChannel

  /** Bytes per second sent and received since the last call. */
  @Synchronized
  fun takeSpeeds(): Pair<Long, Long> {
    val sample = longArrayOf(System.nanoTime(), sentBytes.get(), receivedBytes.get())
    // Clamped to at least 1 ms, so two calls in the same instant don't divide by zero.
    val seconds = ((sample[0] - lastSample[0]) / 1e9).coerceAtLeast(1e-3)
    // For example, 4096 more bytes sent over 2 s gives 2048 B/s up.
    val speeds = ((sample[1] - lastSample[1]) / seconds).toLong() to ((sample[2] - lastSample[2]) / seconds).toLong()
    lastSample = sample
    return speeds
  }
}

class PingChannel {
  private val delaySink = DelaySink()

  fun delaySink(): DelaySink = delaySink
}

/** Delays the ping channel's messages on this side of the wire. */
class DelaySink {
  @Volatile
  var delay: Duration = Duration.ZERO
    private set

  fun applyDelay(delay: Duration) {
    this.delay = delay
  }
}
