/*
 * Holds the reactive state behind an internal connection-configuration widget: ping readouts,
 * artificial ping delays, connection timeouts, an enabled flag, wire state and transport speeds.
 * Subclasses supply the persisted widget state, the ping sources and the wire storage, and the
 * constructor reads these abstract members while initializing its fields. Stored state values are
 * applied to the duration properties first, and only then are edits written back to the state.
 * Ping-delay edits go either to the current client's ping channel or to a UI delay processor. The
 * companion decodes its text from an encoded table on first use and caches the result.
 */
package com.intellij.platform.split.connection.controlCenterTab

import com.intellij.openapi.application.EDT
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.util.adviseSuspend
import com.intellij.openapi.rd.util.launchChildOnUi
import com.intellij.openapi.rd.util.launchNonUrgentBackground
import com.intellij.platform.split.connection.config.settings.timeouts.ConnectionTimeouts
import com.intellij.platform.split.connection.controlCenterTab.property.ConnectionConfigDurationProperty
import com.intellij.platform.split.connection.controlCenterTab.property.ConnectionConfigProperty
import com.intellij.platform.split.connection.controlCenterTab.property.ConnectionPropertyFactory
import com.intellij.platform.split.connection.controlCenterTab.state.ConnectionConfigDurationStateProperty
import com.intellij.platform.split.connection.controlCenterTab.state.ConnectionConfigurationWidgetState
import com.intellij.platform.split.connection.core.ConnectionState
import com.intellij.platform.split.connection.core.wire.storage.WireEntry
import com.intellij.platform.split.connection.core.wire.storage.WireStorage
import com.intellij.util.application
import com.jetbrains.rd.platform.util.subscribe
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.adviseNotNull
import com.jetbrains.rd.util.reactive.flowInto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import org.jetbrains.annotations.ApiStatus
import kotlin.time.Duration
import kotlin.time.DurationUnit

@ApiStatus.Internal
abstract class ConnectionConfigInternalWidgetModel(protected val lifetime: Lifetime, private val project: Project) {

  /**
   * Persisted values, read by applyValuesFromState and overwritten by updateStatePropertyOnChange
   * whenever a bound property changes.
   */
  abstract val componentState: ConnectionConfigurationWidgetState

  /**
   * Ping values in milliseconds; the constructor turns them into text through delayPresentation.
   */
  abstract fun getDirectPings(project: Project): IPropertyView<Int>
  abstract fun getUiPings(project: Project): IPropertyView<Int>

  /**
   * Read during construction by the wire-state initializer, and later by the stats updater and the
   * one-side delay subscription.
   */
  abstract val wireStorage: WireStorage

  /**
   * Starts from the service flag. The init block copies each change back to the service, and
   * subscribeOnProxyState feeds bus events into it.
   */
  val enabledProperty: IProperty<Boolean> = Property(service<ConnectionConfigurationWidgetService>().isEnabled)

  /**
   * Starts empty, then mirrors every direct ping for the model lifetime as text; for example, 1500
   * takes the seconds branch of delayPresentation with 1.5.
   */
  val pingsDirectProperty: IProperty<String> = Property("").also {
    getDirectPings(project).flowInto(lifetime, it) {
      delayPresentation(it)
    }
  }
  val pingUiProperty: IProperty<String> = Property("").also {
    getUiPings(project).flowInto(lifetime, it) {
      delayPresentation(it)
    }
  }

  /**
   * Holds the delay that is actually pushed to ping channels: to the current client's channel from
   * init and to any wire that reports connected.
   */
  private val delayPingDirectOneSideProperty: IProperty<Duration> = Property(Duration.ZERO)

  /**
   * The callback runs only when the entry parses to a Kotlin duration; entries that do not parse
   * are ignored and leave the applied delay unchanged.
   */
  val delayPingDirectProperty: ConnectionConfigDurationProperty =
    ConnectionPropertyFactory.createDurationProperty(lifetime, decryptString(-1747116748, 1747113860, 100547732269944L.toInt()),
                                                     unit = DurationUnit.MILLISECONDS) { entry ->
      entry.toKotlinDurationOrNull()?.let { onDirectPingDelayChanged(it) }
    }

  val delayPingUiProperty: ConnectionConfigDurationProperty =
    ConnectionPropertyFactory.createDurationProperty(lifetime, decryptString(-1747116745, -1747112082, 100547732269944L.toInt()),
                                                     unit = DurationUnit.MILLISECONDS) { entry ->
      entry.toKotlinDurationOrNull()?.let { onUiPingDelayChanged(it) }
    }
  /**
   * Kept separate from connectionConfigProperties, so a subclass that overrides that list still
   * has ping delays reset by resetConfiguration.
   */
  private val _pingDelayProperties: Array<ConnectionConfigProperty<*>> = arrayOf(delayPingDirectProperty, delayPingUiProperty)

  val transportSpeedStateProperty: IProperty<String> = Property("")
  /**
   * If the current session has no wire entry, return@also leaves the text DISCONNECTED and also
   * skips the per-wire connected subscriptions below.
   */
  val wireConnectionStateProperty: IProperty<String> = Property(ConnectionState.DISCONNECTED.toString()).also { property ->
    val currentEntry = wireStorage.findEntry(ClientSessionsUtil.getCurrentSession(application).clientId)
    if (currentEntry == null) {
      logger.error(decryptString(-1747116746, 1747111095, 100547732269944L.toInt()))
      return@also
    }
    // State changes are delivered on the EDT because they update a UI-bound property.
    currentEntry.transport().wire().state().adviseSuspend(lifetime, Dispatchers.EDT) { state ->
      property.set(state.toString())
    }

    // Covers each entry returned by allEntries at construction time, not only the current
    // client's.
    wireStorage.allEntries().forEach { entry: WireEntry ->
      entry.transport().wire().connected.advise(lifetime) { connected: Boolean ->
        // a newly connected wire gets the current one-side ping delay
        if (connected && service<ConnectionConfigurationWidgetService>().isEnabled) {
          // A missing ping channel or delay sink skips the call; the delay is applied only while
          // the widget service is enabled.
          entry.transport().wire().pingChannel()?.delaySink()?.applyDelay(delayPingDirectOneSideProperty.value)
        }
      }
    }
  }
  /**
   * Each timeout property starts from its ConnectionTimeouts default and writes parsed edits
   * straight to the matching ConnectionTimeouts setter.
   */
  private val connectionIdleTimeoutProperty: ConnectionConfigDurationProperty by lazy {
    ConnectionPropertyFactory.createDurationProperty(lifetime,
                                                     ConnectionTimeouts.defaultReadConnectionIdleTime) { entry ->
      entry.toKotlinDurationOrNull()?.let { ConnectionTimeouts.setReadConnectionIdleTime(it) }
    }
  }
  private val pingsIntervalProperty: ConnectionConfigDurationProperty by lazy {
    ConnectionPropertyFactory.createDurationProperty(lifetime,
                                                     ConnectionTimeouts.defaultPingInterval) { entry ->
      entry.toKotlinDurationOrNull()?.let { ConnectionTimeouts.setPingInterval(it) }
    }
  }
  private val transportLifetimeTerminationDelayProperty: ConnectionConfigDurationProperty by lazy {
    ConnectionPropertyFactory.createDurationProperty(lifetime,
                                                     ConnectionTimeouts.defaultLifetimeTerminationDelay) { entry ->
      entry.toKotlinDurationOrNull()?.let { ConnectionTimeouts.setLifetimeTerminationDelay(it) }
    }
  }

  /**
   * Building this array during construction evaluates all three lazy properties immediately.
   */
  private val _connectionConfigProperties: Array<ConnectionConfigProperty<*>> = arrayOf(
    connectionIdleTimeoutProperty, pingsIntervalProperty, transportLifetimeTerminationDelayProperty
  )

  /**
   * Open, so a subclass can swap the timeout list; _allConfigProperties then resets the subclass
   * list instead of this one.
   */
  open val connectionConfigProperties: Array<ConnectionConfigProperty<*>>
    get() = _connectionConfigProperties

  /**
   * A getter rather than a stored array, so an overridden connectionConfigProperties is read each
   * time it is needed.
   */
  private val _allConfigProperties: Array<ConnectionConfigProperty<*>> get() = (_pingDelayProperties + connectionConfigProperties)

  /**
   * Binds only these five properties to their state slots. Properties added by a subclass are not
   * persisted here.
   */
  private fun subscribeStateOnPropertiesChange() {
    delayPingDirectProperty.updateStatePropertyOnChange(lifetime, componentState.delayPingDirect)
    delayPingUiProperty.updateStatePropertyOnChange(lifetime, componentState.delayPingUi)
    connectionIdleTimeoutProperty.updateStatePropertyOnChange(lifetime, componentState.connectionIdleTimeout)
    pingsIntervalProperty.updateStatePropertyOnChange(lifetime, componentState.pingsInterval)
    transportLifetimeTerminationDelayProperty.updateStatePropertyOnChange(lifetime, componentState.transportLifetimeTerminationDelay)
  }

  /**
   * Copies the stored number as text together with the stored unit into each editable property,
   * before any write-back subscription exists.
   */
  private fun applyValuesFromState() {
    delayPingDirectProperty.applyStateProperty(componentState.delayPingDirect)
    delayPingUiProperty.applyStateProperty(componentState.delayPingUi)
    connectionIdleTimeoutProperty.applyStateProperty(componentState.connectionIdleTimeout)
    pingsIntervalProperty.applyStateProperty(componentState.pingsInterval)
    transportLifetimeTerminationDelayProperty.applyStateProperty(componentState.transportLifetimeTerminationDelay)
  }

  /**
   * Runs on the model lifetime's coroutine scope; init starts its processing loop and
   * onUiPingDelayChanged feeds it new delays.
   */
  private val uiThreadDelayProcessor: ConnectionWidgetDelayableUiProcessor =
    ConnectionWidgetDelayableUiProcessor(lifetime.coroutineScope)

  /**
   * The bus subscription lives for the lifetime passed in, not the model's. Each event sets
   * enabledProperty, which init then copies to the service.
   */
  fun subscribeOnProxyState(lifetime: Lifetime) {
    application.messageBus.subscribe(lifetime,
                                     ConnectionConfigurationWidgetInternalListener.TOPIC,
                                     object : ConnectionConfigurationWidgetInternalListener {
                                       override fun onStateChanged(state: Boolean) {
                                         logger.trace { "$proxyStateTracePrefix$state" }
                                         enabledProperty.set(state)
                                       }
                                     })
  }

  /**
   * Every 500 ms a new UI child coroutine refreshes the speed text; the loop stops once the given
   * lifetime cancels the coroutine.
   */
  fun startWireStatsUpdater(lifetime: Lifetime) {
    lifetime.launchNonUrgentBackground {
      while (isActive) {
        launchChildOnUi {
          transportSpeedStateProperty.set(wireStorage.toTransportSpeedsString())
        }
        delay(500)
      }
    }
  }

  /**
   * Stored values are applied before the write-back subscriptions are made, so restoring them does
   * not go through the state-update handlers.
   */
  init {
    applyValuesFromState()
    subscribeStateOnPropertiesChange()

    uiThreadDelayProcessor.launchUiDelaysProcessor()

    enabledProperty.adviseNotNull(lifetime) { enabled ->
      service<ConnectionConfigurationWidgetService>().isEnabled = enabled
    }
    delayPingDirectOneSideProperty.advise(lifetime) { delay ->
      val pingChannel = wireStorage.findPingChannel(ClientSessionsUtil.getCurrentSession(application).clientId)
      // With no ping channel for the current client the delay is only logged, at info level, and
      // is not applied.
      if (pingChannel == null) {
        logger.info(decryptString(288250507, 288228425, 49864858545365L.toInt()))
      }
      else if (service<ConnectionConfigurationWidgetService>().isEnabled) {
        pingChannel.delaySink().applyDelay(delay)
      }
    }
  }

  /**
   * Properties still at their default are skipped, so only changed entries receive a reset.
   */
  open fun resetConfiguration() {
    _allConfigProperties.forEach { if (!it.isDefault) it.reset() }
  }

  /**
   * Setting the one-side property triggers the init subscription, which pushes the converted delay
   * to the current ping channel.
   */
  private fun onDirectPingDelayChanged(delay: Duration) {
    delayPingDirectOneSideProperty.set(delay.toTransportDelay())
  }

  private fun onUiPingDelayChanged(delay: Duration) {
    uiThreadDelayProcessor.setDelay(delay)
  }

  /**
   * Values of 1000 ms or more are formatted from value/1000 and padded to 5 characters; smaller
   * values stay whole and are padded to 4. For example, 42 becomes "  42" followed by the suffix.
   */
  private fun delayPresentation(valueMs: Int): String {
    // The same key is used for all three text lookups in this method.
    val key = 18933855632632L.toInt()
    if (valueMs >= 1000) {
      return String.format(decryptString(1639795386, 1639802014, key), valueMs.toDouble() / 1000).padStart(5) +
             decryptString(1639795388, 1639793202, key)
    }
    return valueMs.toString().padStart(4) + decryptString(1639795387, -1639788898, key)
  }

  protected fun ConnectionConfigDurationProperty.applyStateProperty(
    property: ConnectionConfigDurationStateProperty,
  ) {
    value.set(property.value.toString())
    unit.set(property.unit)
  }

  /**
   * Text that does not parse as a Long is stored as 0; for example, "abc" is saved as 0 with the
   * chosen unit.
   */
  protected fun ConnectionConfigDurationProperty.updateStatePropertyOnChange(
    lifetime: Lifetime,
    stateProperty: ConnectionConfigDurationStateProperty,
  ) {
    subscribeOnChange(lifetime) { durationEntry ->
      stateProperty.value = durationEntry.value.toLongOrNull() ?: 0L
      stateProperty.unit = durationEntry.unit
    }
  }

  companion object {
    /**
     * Applied cyclically by decodeChunk: character i uses entry i % 7.
     */
    private val STRING_MASK = intArrayOf(64, 9, 74, 63, 71, 47, 20)

    // key offsets chosen by the first character of an encoded entry
    private val KEY_PERMUTATION = intArrayOf(
      111, 47, 118, 144, 110, 102, 112, 86, 115, 207,
      78, 15, 167, 57, 140, 232, 221, 133, 128, 119,
      228, 68, 193, 10, 87, 253, 125, 42, 130, 94,
      168, 186, 172, 22, 230, 16, 107, 41, 2, 153,
      251, 37, 126, 34, 9, 75, 88, 233, 103, 82,
      220, 38, 76, 170, 197, 45, 143, 8, 39, 89,
      244, 191, 43, 84, 162, 243, 98, 26, 96, 202,
      70, 33, 1, 177, 69, 223, 201, 31, 65, 134,
      152, 55, 116, 210, 121, 14, 117, 44, 0, 138,
      53, 200, 247, 127, 169, 129, 21, 17, 40, 18,
      11, 245, 165, 72, 171, 74, 51, 255, 159, 151,
      97, 124, 184, 214, 156, 178, 198, 104, 52, 122,
      136, 105, 175, 149, 180, 187, 139, 66, 32, 181,
      163, 142, 61, 20, 237, 60, 226, 67, 64, 190,
      3, 224, 241, 160, 77, 213, 83, 166, 216, 6,
      99, 219, 236, 194, 80, 238, 208, 188, 25, 242,
      218, 71, 50, 19, 161, 7, 185, 203, 95, 135,
      30, 206, 59, 148, 212, 106, 234, 196, 92, 174,
      246, 36, 155, 141, 182, 91, 211, 154, 5, 29,
      56, 93, 123, 63, 249, 73, 204, 81, 28, 54,
      90, 209, 179, 58, 62, 145, 225, 85, 4, 217,
      13, 158, 46, 79, 195, 137, 146, 227, 35, 231,
      100, 189, 248, 101, 120, 27, 239, 132, 183, 254,
      48, 131, 108, 109, 199, 147, 176, 215, 113, 49,
      114, 150, 164, 229, 205, 192, 157, 222, 23, 240,
      12, 235, 24, 250, 252, 173,
    )

    // encoded string table; entries are decrypted on first use
    private val encryptedStrings: Array<String?> = loadEncryptedStrings()
    /**
     * Cache of decoded results, indexed by the same slot as encryptedStrings. Its 26 entries match
     * the table size.
     */
    private val decryptedStrings = arrayOfNulls<String>(26)

    /**
     * Decoded eagerly when the companion initializes, using its own key and mask instead of
     * STRING_MASK.
     */
    private val proxyStateTracePrefix: String = decodeChunk(">=\u000a}\u001e\u0003g\u001a.\u0011`G@|\u000f!\u0002`\u0003\u00194", 86, intArrayOf(56, 25, 51, 83, 49, 117, 66))

    private val logger = logger<Companion>()

    /**
     * Every DurationUnit except the two sub-millisecond units.
     */
    val durationUnitValues: List<DurationUnit> = DurationUnit.entries.filter { it != DurationUnit.NANOSECONDS && it != DurationUnit.MICROSECONDS }

    /**
     * XORs each character with key xor mask[i % mask.size]. Applying the same key and mask a
     * second time restores the input.
     */
    private fun decodeChunk(chunk: String, key: Int, mask: IntArray): String {
      val chars = chunk.toCharArray()
      for (index in chars.indices) {
        chars[index] = (chars[index].code xor (key xor mask[index % mask.size])).toChar()
      }
      return String(chars).intern()
    }

    // two blocks of length-prefixed chunks, each chunk followed by the length of the next one
    private fun loadEncryptedStrings(): Array<String?> {
      // Fixed at 26 entries; a table yielding more chunks would overflow this array.
      val strings = arrayOfNulls<String>(26)
      var count = 0
      var source = "cTp\u0022\u0009l\u0018\u0004\u0000\u0000\u0000\u0000\u0011\u000e*y>:\u00f6\u00d0\u00b5\u0098\u00a0j\u00dd.B\u00a0/\u008a\u0011LJ/\u00bb7\u0096gq\u0081\u00d7\u0007o|\u0018~\u00ef\u0019*`\u00ff\u00c5\u0084\u00ee\u00b0/J\u00fb\u00cc9\u00ea\u00e9G\u0002k\u00d9r\u00db\u0093\u00be:A\u0013\u00cf\u00ab\u00ec\u0085\u001a\u00fbo\u0098\u0024\u000bwW\u0083pa\u009bLt\u0000\u0000\u0003\u0007\u0097\u00b1\u0004\u0018H\u00b5\u00de\u0000\u0002\u00f8\u00b6"
      var chunkLength = 8
      // Starts at -1 because each pass increments it before reading, so the first chunk begins at
      // index 0.
      var position = -1
      var key = 105
      var lastBlock = false
      while (true) {
        position++
        strings[count++] = decodeChunk(source.substring(position, position + chunkLength), key, STRING_MASK)
        position += chunkLength
        // The character after each chunk gives the next chunk's length. Running past the end
        // finishes the current block.
        if (position < source.length) {
          chunkLength = source[position].code
          continue
        }
        if (lastBlock) {
          return strings
        }
        // The second block is decoded with its own key and first chunk length; its end returns the
        // table.
        source = "a\u000c\u000c0\u0015dVv1\u000dn\u0005&\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000<\u00b7tN\u009a=jE\u00c8\u0019\u00b0\u00f8?^\u0005N\u001am\u00e8m\u0005\u00b9%\u00ed\u0008\u0010\u008f\u00eaF\u0017\u008e\u0008OjM\u00e0n\u001c`\u00a1\u00e4\u00f2\u0082\u00dc\u00d0\u00e2\u00ca\u00cee\u00e2\u00d9?\u000d\u00f8\u0097 \u0090\u0010-g8\u0000\u0000"
        chunkLength = 13
        position = -1
        key = 110
        lastBlock = true
      }
    }

    private fun decryptString(index: Int, seed: Int, key: Int): String {
      // The low 16 bits of index xor key xor 0x7649 select the slot. Slots outside 0..25 throw.
      val slot = (index xor key xor 0x7649) and 0xffff
      decryptedStrings[slot]?.let { return it }
      val chars = encryptedStrings[slot]!!.toCharArray()
      // The low byte of the first encoded character selects the offset that is subtracted from
      // both starting keys.
      val offset = KEY_PERMUTATION[chars[0].code and 0xff]
      val mixedKey = seed xor key
      // Even and odd positions start from the low and the second byte of seed xor key. Negative
      // results wrap into 0..255; for example, 10 minus 30 gives 236.
      var evenKey = (mixedKey and 0xff) - offset
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((mixedKey and 0xffff) ushr 8) - offset
      if (oddKey < 0) {
        oddKey += 256
      }
      for (position in chars.indices) {
        if (position % 2 == 0) {
          chars[position] = (chars[position].code xor evenKey).toChar()
          // Each step rotates the 8-bit key right by 3 and XORs in the just-decoded character, so
          // every output character depends on the ones before it at the same parity.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
        }
        else {
          chars[position] = (chars[position].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
        }
      }
      // Interned and cached, so later calls with the same slot return the stored string without
      // decoding again.
      val result = String(chars).intern()
      decryptedStrings[slot] = result
      return result
    }
  }

}
