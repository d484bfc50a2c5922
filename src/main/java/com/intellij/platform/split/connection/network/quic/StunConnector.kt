/*
 * Finds the public address that a STUN or TURN server sees for a UDP socket by sending binding
 * requests and reading the mapped address from the replies. maintainStunServerConnection starts a
 * daemon thread that resends one request every pingDelay while the lifetime lives. Before the
 * first send it registers a socket handler that completes a shared future with the mapped address.
 * getStunnedAddress runs this for every server under one nested lifetime, takes the first success
 * and terminates that lifetime to stop every thread. Log texts come from a string table that is
 * unpacked when the object is initialized and decoded on demand by decryptString.
 */
package com.intellij.platform.split.connection.network.quic

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.util.text.Formats
import com.intellij.platform.split.connection.network.IDatagramSocketWrapper
import com.intellij.platform.split.connection.network.turn.attribute.TurnAttributeCollector
import com.intellij.platform.split.connection.network.turn.message.request.TurnRequestCreator
import com.jetbrains.rd.platform.codeWithMe.util.ThreadUtil
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rd.util.lifetime.isAlive
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CompletableFuture
import kotlin.concurrent.thread
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.future.await
import kotlinx.coroutines.time.withTimeout
import org.ice4j.StunException
import org.ice4j.attribute.Attribute
import org.ice4j.attribute.AttributeFactory
import org.ice4j.attribute.MappedAddressAttribute
import org.ice4j.message.Message
import org.ice4j.message.MessageFactory
import org.ice4j.stack.StunStack

internal object StunConnector {

  // Per-position masks used when unpacking the string table
  private val chunkMasks = intArrayOf(127, 97, 46, 86, 93, 71, 84)

  // Obfuscated string literals, packed as length-prefixed chunks in two segments
  private val encryptedStrings: Array<String?> = unpackStrings()

  /**
   * Cache with the same 38 slots and indexes as encryptedStrings; a null slot means that entry has
   * not been decoded yet.
   */
  private val decryptedStrings = arrayOfNulls<String>(38)

  /**
   * Has 256 entries, so the low byte of any char is a valid index; decryptString uses it to turn
   * an entry's first char into the shift applied to both keys.
   */
  private val substitutionTable = intArrayOf(
    154, 219, 31, 202, 10, 141, 7, 17, 109, 213, 68, 129, 117, 52, 140, 152,
    4, 215, 169, 65, 36, 188, 33, 62, 14, 113, 207, 119, 0, 190, 114, 159,
    60, 124, 1, 49, 150, 5, 220, 86, 59, 53, 40, 250, 200, 118, 205, 6,
    158, 255, 145, 194, 237, 201, 83, 246, 24, 29, 212, 102, 203, 253, 32, 54,
    41, 157, 241, 233, 174, 92, 193, 106, 191, 82, 116, 77, 79, 236, 101, 130,
    78, 164, 123, 105, 165, 21, 179, 198, 2, 204, 90, 172, 248, 89, 94, 137,
    30, 34, 43, 15, 214, 35, 146, 175, 27, 103, 156, 93, 9, 63, 84, 111,
    45, 66, 247, 224, 95, 148, 232, 133, 178, 171, 239, 182, 206, 136, 107, 85,
    134, 184, 162, 8, 12, 170, 38, 50, 160, 61, 26, 91, 44, 98, 88, 97,
    177, 138, 231, 240, 235, 120, 222, 48, 132, 183, 144, 125, 186, 108, 252, 110,
    163, 11, 161, 192, 64, 80, 244, 28, 51, 147, 19, 143, 245, 56, 142, 58,
    243, 210, 16, 127, 42, 230, 221, 37, 208, 166, 234, 173, 168, 55, 226, 229,
    199, 197, 128, 72, 112, 81, 151, 225, 211, 217, 180, 251, 216, 18, 73, 104,
    228, 139, 196, 3, 20, 25, 155, 218, 135, 185, 149, 13, 195, 87, 121, 57,
    23, 99, 126, 46, 189, 209, 227, 187, 69, 249, 39, 100, 47, 122, 242, 22,
    238, 176, 71, 67, 181, 167, 153, 76, 70, 131, 223, 254, 96, 74, 75, 115
  )

  private val logger: Logger = Logger.getInstance(javaClass)

  /**
   * Shared by every call and only used here to encode the binding request.
   */
  private val stunStack = StunStack()

  /**
   * The returned future completes with the first mapped address received from this server. It
   * completes exceptionally when the thread fails with anything other than an interrupt. It stays
   * pending if the lifetime is already dead after DNS resolution, or if no reply arrives.
   */
  fun maintainStunServerConnection(
    lifetime: Lifetime,
    socket: IDatagramSocketWrapper,
    stunTurnUrl: StunTurnUrl,
    pingDelay: Duration = Duration.ofSeconds(1)
  ): CompletableFuture<InetSocketAddress> {
    // toInt keeps the low 32 bits; every decryptString call in this method pairs this seed with
    // its own index and key arguments.
    val seed = 21775505260999L.toInt()
    val result = CompletableFuture<InetSocketAddress>()

    val localAddress = socket.localAddress
    // Adding the local address keeps ping threads for different sockets apart in thread dumps and
    // logs.
    val threadName = decryptString(21084223, -21093075, seed) + localAddress
    val thread = thread(
      name = threadName,
      isDaemon = true
    ) {
      val senderSeed = 38947885207650L.toInt()
      try {
        logger.info(decryptString(1121773971, 1121768094, senderSeed) + stunTurnUrl)
        // DNS resolution runs on the ping thread; an unknown host goes to the Throwable catch and
        // fails the future.
        val address = InetSocketAddress(InetAddress.getByName(stunTurnUrl.host), stunTurnUrl.portNotNull)

        // Resolution can block, so the lifetime is checked again before the handler is registered
        // or anything is sent.
        if (lifetime.isNotAlive) {
          logger.debug(threadName + decryptString(1121773968, 1121763661, senderSeed))
          return@thread
        }

        // The handler is registered before the first send so that an early reply is not lost;
        // complete has no effect after the first address.
        addStunPacketsHandler(lifetime, socket, stunTurnUrl) {
          result.complete(it)
        }

        // The request is built and encoded once, and the same bytes are sent on every iteration of
        // the loop.
        val requestBytes = TurnRequestCreator.create(decryptString(1121773969, -1121753623, senderSeed)) { _ ->
          val request = MessageFactory.createBindingRequest()
          request.putAttribute(AttributeFactory.createChangeRequestAttribute())
          request
        }.encode(stunStack)

        // Thread.interrupted also clears the flag, so an interrupt seen here ends the loop quietly
        // without an exception.
        while (lifetime.isAlive && !Thread.interrupted()) {
          if (logger.isTraceEnabled) logger.trace(decryptString(1121773966, 1121770513, senderSeed) + stunTurnUrl.protocol.name +
                                                  decryptString(1121773967, -1121770829, senderSeed) + socket.localAddress +
                                                  decryptString(1121773964, -1121751578, senderSeed) + address)

          // A failed send is only logged at debug level and pinging continues, so one failure does
          // not end the connection.
          runCatching {
            socket.send(requestBytes, address)
          }.onFailure {
            logger.debug(decryptString(1121773965, -1121758188, senderSeed) + stunTurnUrl.protocol.name +
                         decryptString(1121773962, -1121752892, senderSeed) + socket.localAddress +
                         decryptString(1121773963, -1121747525, senderSeed) + address +
                         decryptString(1121773960, 1121770763, senderSeed) + it.message, it)
          }

          // With the default one-second delay a server gets about one request per second; an
          // interrupt during the sleep lands in the catch below.
          Thread.sleep(pingDelay.toMillis())
        }
      }
      catch (e: InterruptedException) {
        // Interrupts are treated as a normal stop: only trace-logged, and the future is left as it
        // is.
        if (logger.isTraceEnabled) logger.trace(threadName + decryptString(1121773961, -1121777154, senderSeed))
      }
      catch (e: Throwable) {
        // Any other failure, such as DNS resolution or handler registration, completes the future
        // exceptionally, which getStunnedAddress reports.
        logger.error(threadName + decryptString(1121773958, 1121775022, senderSeed) + e.message, e)
        result.completeExceptionally(e)
      }
    }

    // The loop sees the dead lifetime within one pingDelay, so waiting for the thread here does
    // not hang indefinitely.
    lifetime.onTermination {
      ThreadUtil.gracefullyJoinThread(thread)
    }

    return result
  }

  /**
   * Discovers STUN-translated address for given [socket].
   * Returns `null` if no server answered within [timeout] or all of them have failed.
   */
  suspend fun getStunnedAddress(
    lifetime: Lifetime,
    servers: List<StunTurnUrl>,
    socket: IDatagramSocketWrapper,
    timeout: Duration = Duration.ofSeconds(4)
  ): InetSocketAddress? {
    val seed = 96258891127607L.toInt()
    val result = CompletableFuture<InetSocketAddress?>()
    // Used only to report the elapsed milliseconds in the success log.
    val timeStarted = System.currentTimeMillis()
    // Every ping thread and packet handler belongs to this nested lifetime, so terminating it in
    // finally stops all of them after success, timeout, failure or cancellation.
    val stunMaintainLifetime = lifetime.createNested()
    try {
      val childLifetime = stunMaintainLifetime.lifetime
      val resultFutures = servers.map { url ->
        logger.debug { decryptString(84091597, 84084526, seed) + url }

        // All servers share one socket; the first future that succeeds fills result, and later
        // successes do nothing. A server that fails is logged but does not end the search.
        maintainStunServerConnection(childLifetime, socket, url).whenComplete { stunnedAddress, throwable ->
          val answerSeed = 35239326874752L.toInt()
          if (logger.isTraceEnabled) logger.trace(decryptString(-879803035, -879801778, answerSeed) + stunnedAddress)

          if (throwable != null) {
            logger.error(decryptString(-879803034, 879800223, answerSeed) + url, throwable)
          }
          else {
            val expiredTime = System.currentTimeMillis()
            logger.info(decryptString(-879803033, -879796694, answerSeed) + stunnedAddress +
                        decryptString(-879803040, 879806968, answerSeed) + url +
                        decryptString(-879803039, -879818518, answerSeed) + (expiredTime - timeStarted) +
                        decryptString(-879803038, 879806768, answerSeed))
            result.complete(stunnedAddress)
          }
        }
      }.toTypedArray()

      // allOf finishes only after every server future has finished, so null is set only if no
      // server succeeded first. Silent servers keep it pending and the timeout decides. An empty
      // list completes normally, leaving result to time out.
      CompletableFuture.allOf(*resultFutures).whenComplete { _, throwable ->
        if (throwable != null) {
          // Every server has finished and at least one has failed
          result.complete(null)
        }
      }
      val stunnedAddress = try {
        // await suspends without blocking; on timeout the cancellation exception is turned into a
        // null result.
        withTimeout(timeout) {
          result.await()
        }
      }
      catch (e: TimeoutCancellationException) {
        logger.info(decryptString(84091596, 84099322, seed) + Formats.formatDuration(timeout))
        null
      }
      // Null means either the timeout expired or every server failed.
      if (stunnedAddress == null) {
        logger.info(decryptString(84091587, 84098287, seed) + servers)
      }
      return stunnedAddress
    }
    finally {
      stunMaintainLifetime.terminate()
    }
  }

  /**
   * loggedMappedAddress is captured per call, so the first reply from each server is logged at
   * info level and later replies only at trace level.
   */
  private fun addStunPacketsHandler(
    lifetime: Lifetime,
    socketWrapper: IDatagramSocketWrapper,
    stunTurnUrl: StunTurnUrl,
    handler: (InetSocketAddress) -> Unit
  ) {
    var loggedMappedAddress = false
    socketWrapper.adviseOnSpecificAddressPackets(
      lifetime = lifetime,
      address = InetSocketAddress(InetAddress.getByName(stunTurnUrl.host), stunTurnUrl.portNotNull),
    ) { bytes ->
      val seed = 133185751930528L.toInt()
      // Datagrams that do not decode as STUN messages are skipped with a warning and do not
      // complete anything.
      val message = try {
        Message.decode(bytes, 0, bytes.size)
      }
      catch (e: StunException) {
        logger.warn(decryptString(-1183912068, -1183916690, seed), e)
        return@adviseOnSpecificAddressPackets
      }
      // A MAPPED-ADDRESS attribute is used when present; otherwise TurnAttributeCollector is asked
      // for the address.
      val mappedAddress = (message.getAttribute(Attribute.MAPPED_ADDRESS) as? MappedAddressAttribute)?.address
                          ?: TurnAttributeCollector.getMappedAddress(message)

      val address = InetSocketAddress(mappedAddress.address, mappedAddress.port)
      when {
        loggedMappedAddress -> {
          if (logger.isTraceEnabled) logger.trace(decryptString(-1183912067, 1183920145, seed) + stunTurnUrl.protocol.name +
                                                  decryptString(-1183912066, -1183940422, seed) + address)
        }
        else -> {
          logger.info(decryptString(-1183912065, -1183911475, seed) + stunTurnUrl.protocol.name +
                      decryptString(-1183912072, -1183927550, seed) + address)
        }
      }
      // Set after logging, so only the first reply of this registration is logged at info level.
      loggedMappedAddress = true
      // Called for every reply; the caller's future keeps only the first value.
      handler(address)
    }
  }

  /**
   * Each segment gives packed text, the length of its first chunk and a key. Each later chunk
   * starts with a char that holds its length. Every char is XORed with key XOR chunkMasks[j % 7];
   * for example, j = 9 uses chunkMasks[2]. Entries from both segments fill one array in order, so
   * together they must not exceed 38.
   */
  private fun unpackStrings(): Array<String?> {
    val strings = arrayOfNulls<String>(38)
    var count = 0
    for ((packed, firstChunkLength, key) in listOf(Triple("C]\u0012ja{hC\u0000\u0000\u0000", 8, 17), Triple("\u001a\u0099WD`V^ç:\u0000\u0015]díÆ\u000c\u0099ß\u001e\u000aCÒ\u0005Þ\u0019!\u0010\u0013^:\u0015È\u001f\u009b\u0012\u008cpàvê\u001fÛú÷á³\u0090\u0091= zÑ#·ÆÜiça\u0005f=µ\u009b\u0018\u000dã^n\u009a±¡\u008d\u0080.\u001aM\u0017æv#Ù=\u0007ÈÐÒ9\u00a0\u0000\u0000\u0000\u0000&\u008f§\u00244µPC'7q&¬\u0008\u0083c\u0092ëE=Ó~-w\u0014RÈ?\u0093/À\u0000\u009d\u0094\u008dVhó\u008f)QscÀê-å\u000bY\u0018(®[\u001e£=ÅÎø\u0085ßfn\u0088\u0093\u005cù¨\u009e*S\u0091#\u001b\u008a,na\u0014\u0085+\u0014¦eàßÂ\u000as\u000f<sâLË\u00166ý\u0022fíe\u001a\u008a\u0019^m\u0000?Ej\u0002eÏ=2\u0024\u0005¶Øÿ\u009cÈvóîÁôÐ\u0006Oøç9¬\u0091\u0004²±E\u000f!\u001c\u0017< §\u0095{ V\u0086Ø\u0090|Ù\u0002òhÑ\u009cñ\u0010}0×/}ÒJ°i©\u0004Ý\u0006É\u00837V¶|\u0004\u008f\u0019â\u001a\u0002J*\u000dÑ\u0016vkÿ¿\u0011B\u0019\u005co\u0091g\u000a\u000d\u0086âv\u009eû\u0094ô\u0013\u000e\u000d3\u0092R!\u0094Ö¾êq}&]Ì\u0018÷\u0022Ê7\u0087\u0007×£4\u0016Í~\u00905Y\u0017R Îù1z\u008cµ\u0014 \u009e\u0087\u0092x\u0016\u0001Xç\u0095ØZ\u0086m÷E+\u0004Þ©\u0007·æaièhÙ\u0005\u0002\u0006Øi~\u0003\u00168Í\u0000\u001cëª`\u0095Áqü¾¬\u0004Ðêéó\u009b\u00085\u0092ËÖÀ>+,<øéQ\u001aÝºw\u0089ô?\u0011`\u0010}{#4¸µ\u0019\u00adìVªÈ\u00979M\u000eA\u00020\u0008\u0014-Uit7\u0080i\u0097\u001f\u0083\u009aü\u0008C2hL\u0009BÜ\u0004fnÃJ", 9, 119))) {
      var chunkLength = firstChunkLength
      var position = 0
      while (true) {
        val chunk = packed.substring(position, position + chunkLength).toCharArray()
        for (j in chunk.indices) {
          chunk[j] = (chunk[j].code xor (key xor chunkMasks[j % 7])).toChar()
        }
        strings[count++] = String(chunk).intern()
        position += chunkLength
        // The loop stops when a chunk ends exactly at the end of the text or past it, so no length
        // char follows the last chunk.
        if (position >= packed.length) break
        // Each following chunk is prefixed by its length
        chunkLength = packed[position].code
        position++
      }
    }
    return strings
  }

  // Decodes a string of the table once and caches it
  private fun decryptString(indexPart: Int, keyPart: Int, seed: Int): String {
    // The index is the low 16 bits of indexPart XOR seed XOR 0x39fc, and it must land inside the
    // 38 table entries.
    val index = (indexPart xor seed xor 0x39fc) and 0xffff
    decryptedStrings[index]?.let { return it }
    // The entry must exist; a wrong seed or index would throw here.
    val chars = encryptedStrings[index]!!.toCharArray()
    val shift = substitutionTable[chars[0].code and 0xff]
    // Even positions take their key from the low byte of mixed and odd positions from the second
    // byte, and each key is lowered by the same shift.
    val mixed = keyPart xor seed
    var evenKey = (mixed and 0xff) - shift
    // Wraps the key back into 0..255; for example, a low byte of 10 with a shift of 30 gives -20,
    // which becomes 236.
    if (evenKey < 0) evenKey += 256
    var oddKey = ((mixed and 0xffff) ushr 8) - shift
    if (oddKey < 0) oddKey += 256
    for (k in chars.indices) {
      if (k % 2 == 0) {
        chars[k] = (chars[k].code xor evenKey).toChar()
        // The key is rotated right by 3 within 8 bits and then XORed with the just-decoded char,
        // so each char depends on the earlier chars of the same parity; for example, key 1 rotates
        // to 32 before the XOR.
        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[k].code) and 0xff
      }
      else {
        chars[k] = (chars[k].code xor oddKey).toChar()
        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[k].code) and 0xff
      }
    }
    // Interned and cached, so later calls with the same index return at once from the cache check.
    val decrypted = String(chars).intern()
    decryptedStrings[index] = decrypted
    return decrypted
  }
}
