/*
 * Runs a TURN client on its own UDP socket, bound to the client lifetime. transact sends each
 * request and resends it until the answer with its transaction id arrives. allocate gets the
 * relayed address and sets up the long-term credential session that signs every later Refresh,
 * ChannelBind and release, and each refresh grant replaces allocation.
 */
package com.intellij.platform.split.connection.network.turn

import com.intellij.openapi.diagnostic.Logger
import com.intellij.platform.split.connection.network.DatagramSocketWrapper
import com.intellij.platform.split.connection.network.turn.attribute.TurnAttributeCollector
import com.intellij.platform.split.connection.network.turn.data.AllocationInfo
import com.intellij.platform.split.connection.network.turn.data.ChannelBinding
import com.intellij.platform.split.connection.network.turn.message.request.TurnRequestCreator
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.ice4j.Transport
import org.ice4j.TransportAddress
import org.ice4j.attribute.Attribute
import org.ice4j.attribute.ErrorCodeAttribute
import org.ice4j.attribute.NonceAttribute
import org.ice4j.attribute.RealmAttribute
import org.ice4j.attribute.XorRelayedAddressAttribute
import org.ice4j.message.Message
import org.ice4j.message.MessageFactory
import org.ice4j.message.Request
import org.ice4j.security.LongTermCredential
import org.ice4j.security.LongTermCredentialSession
import org.ice4j.stack.StunStack
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketAddress
import java.nio.ByteBuffer
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

internal class TurnSocket : DatagramSocket(0) {
  /**
   * Channel numbers bound through this client, keyed by number; the next free number is derived
   * from the map's size.
   */
  val peersByChannel: MutableMap<Char, ChannelBinding> = ConcurrentHashMap()
}

/** TURN client (UDP, long-term credentials) over ice4j messages: allocates a relayed address and keeps it alive. */
internal class TurnClient(
  private val lifetime: Lifetime,
  private val server: InetSocketAddress,
  private val username: String,
  private val password: String,
  private val refreshDelay: Duration = 5.seconds,
) {
  companion object {
    val logger: Logger = Logger.getInstance(TurnClient::class.java)
  }

  val isKeepAliveThreadRunning = AtomicBoolean(false)
  val socket = TurnSocket()
  private val stunStack = StunStack()
  /**
   * Open transactions by id; ByteBuffer compares content, so a freshly wrapped id from a decoded
   * answer finds its future.
   */
  private val pending = ConcurrentHashMap<ByteBuffer, CompletableFuture<Message>>()
  private var session: LongTermCredentialSession? = null
  /**
   * Null until allocate succeeds, and again after a zero grant.
   */
  @Volatile private var allocation: AllocationInfo? = null

  init {
    DatagramSocketWrapper(lifetime, socket).adviseOnSpecificAddressPackets(lifetime, server) { bytes ->
      if (bytes.size >= 20 && bytes[0] < 0x40) { // else channel data
        // Only packets from the server reach here. They are decoded when a 20-byte STUN header
        // fits and the first byte is below 0x40, since STUN messages start with two zero bits.
        runCatching { Message.decode(bytes, 0, bytes.size) }
          .onSuccess { pending[ByteBuffer.wrap(it.transactionID)]?.complete(it) }
          .onFailure { logger.warn("Cannot decode a TURN message", it) }
      }
    }
  }

  /**
   * A non-null grant whose lifetime has ended, by expiry or by replacement, counts as none.
   */
  fun getActiveAllocationOrNull(): AllocationInfo? = allocation?.takeIf { it.lifetime.isAlive }

  fun isReady(): Boolean = getActiveAllocationOrNull() != null

  /** Allocates a relayed address (401 first, then again with realm and nonce) and starts the keep-alive loop. */
  suspend fun allocate(): InetSocketAddress {
    var answer = transact("Allocate") { MessageFactory.createAllocateRequest(17, false) }
    // The first Allocate goes unsigned; a 401 answer brings the realm and nonce for the session.
    if (errorCode(answer) == 401) {
      session = LongTermCredentialSession(LongTermCredential(username, password), (answer.getAttribute(Attribute.REALM) as RealmAttribute).realm)
      session!!.setNonce(nonce(answer))
      stunStack.credentialsManager.registerAuthority(session)
      answer = authorized("Allocate") { MessageFactory.createAllocateRequest(17, false) }
    }
    checkSuccess("Allocate", answer)
    // The address is XOR-encoded with the transaction id, so the answer's id is needed to read it.
    val relayed = (answer.getAttribute(Attribute.XOR_RELAYED_ADDRESS) as XorRelayedAddressAttribute).getAddress(answer.transactionID)
    // Throws TurnError if the answer has no LIFETIME.
    allocation = AllocationInfo(InetSocketAddress(relayed.address, relayed.port), TurnAttributeCollector.getLifetime(answer), lifetime)
    lifetime.coroutineScope.launch { KeepAliveLoop(this@TurnClient, lifetime, refreshDelay).keepAlive() }
    return relayed
  }

  suspend fun refreshAllocation() {
    val answer = authorized("Refresh") { MessageFactory.createRefreshRequest(600) }
    // On 438 the new nonce is stored and Refresh is sent once more; whichever answer is used must
    // pass checkSuccess.
    if (isStaleNonce(answer)) refreshWithNonceRequest(checkSuccess("Refresh", authorized("Refresh") { MessageFactory.createRefreshRequest(600) }))
    else refreshAllocationRequest(checkSuccess("Refresh", answer))
  }

  suspend fun channelBind(channelNumber: Char, peer: TransportAddress) {
    checkSuccess("ChannelBind", authorizedRetrying("ChannelBind") { MessageFactory.createChannelBindRequest(channelNumber, peer, it) })
    // Stored only after success, so a failed bind leaves the number free for the next connect.
    socket.peersByChannel[channelNumber] = ChannelBinding(channelNumber, peer)
  }

  /** Takes the grant of a refresh answer; 0 seconds means the allocation is gone. */
  fun updateAllocationLifetime(seconds: Int) {
    val current = allocation ?: return
    // Ends the old grant's lifetime now, so anything nested in it stops before the new grant
    // starts.
    current.replaced()
    allocation = if (seconds > 0) AllocationInfo(current.relayedAddress, seconds, lifetime) else null
  }

  /** Binds the next free channel to [remote]. */
  fun connect(remote: SocketAddress) = runBlocking {
    // With two bindings the next number is 0x4002; runBlocking holds the caller until the bind
    // returns.
    channelBind((0x4000 + socket.peersByChannel.size).toChar(), TransportAddress(remote as InetSocketAddress, Transport.UDP))
  }

  /** Releases the allocation. */
  fun disconnect() = runBlocking { release() }

  private suspend fun release() {
    if (allocation == null) return
    refreshAllocationRequest(checkSuccess("Refresh", authorizedRetrying("Refresh") { MessageFactory.createRefreshRequest(0) }))
    // Bindings are dropped only after the server accepts the release; an error throws first.
    socket.peersByChannel.clear()
  }

  private fun nonce(message: Message) = (message.getAttribute(Attribute.NONCE) as NonceAttribute).nonce

  /** 438: the nonce is stale, the answer brings the new one. */
  private fun isStaleNonce(answer: Message) = (errorCode(answer) == 438).also { if (it) session!!.setNonce(nonce(answer)) }

  /**
   * Retries once only: a second 438 is returned as is and then fails the caller's success check.
   */
  private suspend fun authorizedRetrying(name: String, build: (ByteArray) -> Request): Message =
    authorized(name, build).let { if (isStaleNonce(it)) authorized(name, build) else it }

  private fun errorCode(message: Message): Int? = (message.getAttribute(Attribute.ERROR_CODE) as? ErrorCodeAttribute)?.errorCode?.code

  private fun checkSuccess(what: String, message: Message): Message {
    // No ERROR-CODE means success, and the message is returned as is.
    val error = message.getAttribute(Attribute.ERROR_CODE) as? ErrorCodeAttribute ?: return message
    throw TurnError("$what failed: ${error.errorCode.code} ${error.reasonPhrase}")
  }

  /**
   * Needs session, which only a 401 answer to allocate() creates.
   */
  private suspend fun authorized(name: String, build: (ByteArray) -> Request): Message =
    transact(name) { tid -> build(tid).also { session!!.addAttributes(it) } }

  /** Sends the request, again every 500 ms up to 7 times, until its answer comes. */
  private suspend fun transact(name: String, build: (ByteArray) -> Message): Message = coroutineScope {
    val request = TurnRequestCreator.create(name, build)
    val bytes = request.encode(stunStack)
    val key = ByteBuffer.wrap(request.transactionID)
    val future = CompletableFuture<Message>()
    // Registered before the first send, so an immediate answer is not missed.
    pending[key] = future
    val resend = launch {
      repeat(7) {
        // Every resend reuses the same bytes and so the same transaction id: sends go out at 0,
        // 0.5 … 3.0 s, and the future fails at 3.5 s.
        socket.send(DatagramPacket(bytes, bytes.size, server))
        delay(500)
      }
      future.completeExceptionally(TurnError("$name: no answer from $server"))
    }
    try {
      sendRequestResponse(future)
    }
    finally {
      // Needed on success too, because coroutineScope waits for its children; removing the key
      // leaves late duplicates nothing to complete.
      resend.cancel()
      pending.remove(key)
    }
  }
}
