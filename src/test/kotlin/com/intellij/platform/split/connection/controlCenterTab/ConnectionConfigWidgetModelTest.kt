/*
 * Tests the connection settings widget model, which holds ping delays, duration timeouts and an
 * enabled flag, and shows live wire statistics as text. Each model is a service of a new Project
 * recorded in projects, so cleanUp can reset the configuration and close every project after the
 * test. One local WireEntry is registered when the test instance is built. The tests drive its
 * state, byte counter and ping values to see what the model passes to the ping channel, to
 * ConnectionTimeouts and to its own component state.
 */
package com.intellij.platform.split.connection.controlCenterTab

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.platform.split.connection.config.settings.timeouts.ConnectionTimeouts
import com.intellij.platform.split.connection.controlCenterTab.property.ConnectionConfigDurationProperty
import com.intellij.platform.split.connection.core.ConnectionState
import com.intellij.platform.split.connection.core.wire.storage.WireEntry
import com.intellij.platform.split.connection.core.wire.storage.WireStorage
import com.intellij.util.application
import com.jetbrains.rd.platform.util.lifetime
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlin.time.DurationUnit
import kotlin.time.toDuration

class ConnectionConfigWidgetModelTest {
  private val projects = ArrayList<Project>()
  /**
   * This wire is the one whose ping channel, state and counters the model's properties are checked
   * against.
   */
  private val wire = WireEntry(ClientId.localId).also { service<WireStorage>().addEntry(it) }.transport().wire()
  private val widgetService = service<ConnectionConfigurationWidgetService>()

  /**
   * Names p0, p1 and so on differ per call, so each call yields another model, and projects keeps
   * them for closing.
   */
  private fun newModel(): ConnectionConfigInternalWidgetModel =
    Project("p${projects.size}", "/tmp").also { projects += it }.service<ConnectionConfigInternalWidgetModel>()

  private val ConnectionConfigInternalWidgetModel.timeouts
    get() = connectionConfigProperties.map { it as ConnectionConfigDurationProperty }

  private fun ConnectionConfigDurationProperty.enter(value: String, unit: DurationUnit) {
    // The unit is set before the value, so the value written next is taken in that unit.
    this.unit.set(unit)
    this.value.set(value)
  }

  @AfterEach
  fun cleanUp() {
    // A fresh model resets the shared configuration, so values one test wrote are not restored by
    // models in the next.
    newModel().resetConfiguration()
    widgetService.isEnabled = false
    projects.forEach { it.close() }
  }

  @Test
  fun `direct delay reaches the ping channel only while enabled, ui delay holds the ui thread`() {
    wire.state().set(ConnectionState.CONNECTED)
    val model = newModel()
    // While disabled, 200 leaves the channel delay at zero. After enabling, 300 gives a sink delay
    // of 150 ms.
    model.delayPingDirectProperty.value.set("200")
    assertEquals(Duration.ZERO, wire.pingChannel()!!.delaySink().delay)
    model.enabledProperty.set(true)
    model.delayPingDirectProperty.value.set("300")
    assertEquals(150.milliseconds, wire.pingChannel()!!.delaySink().delay)
    // The delay survives a disconnect followed by a reconnect.
    wire.state().set(ConnectionState.DISCONNECTED)
    wire.state().set(ConnectionState.CONNECTED)
    assertEquals(150.milliseconds, wire.pingChannel()!!.delaySink().delay)

    // The UI delay is measured by timing empty invokeAndWait calls for up to 1.2 s, stopping as
    // soon as one call has waited 250 ms or more.
    model.delayPingUiProperty.value.set("300")
    val started = System.nanoTime()
    var stall = 0L
    while (System.nanoTime() - started < 1_200_000_000 && stall < 250) {
      val t = System.nanoTime()
      application.invokeAndWait { }
      // Nanoseconds are divided by 1,000,000 to get milliseconds.
      stall = maxOf(stall, (System.nanoTime() - t) / 1_000_000)
    }
    assertTrue(stall >= 250, "UI thread held for $stall ms")
  }

  @Test
  fun `timeouts are written to ConnectionTimeouts, unreadable entries are not`() {
    val (idle, interval, termination) = newModel().timeouts
    idle.enter("45", DurationUnit.SECONDS)
    interval.enter("1500", DurationUnit.MILLISECONDS)
    // abc cannot be read, so the termination delay stays at its default.
    termination.value.set("abc")
    assertEquals(45.seconds, ConnectionTimeouts.readConnectionIdleTime)
    assertEquals(1500.milliseconds, ConnectionTimeouts.pingInterval)
    assertEquals(ConnectionTimeouts.defaultLifetimeTerminationDelay, ConnectionTimeouts.lifetimeTerminationDelay)
  }

  @Test
  fun `values are kept in the state, restored by a new model, and reset to defaults`() {
    val model = newModel()
    model.delayPingUiProperty.value.set("120")
    model.timeouts[0].enter("2", DurationUnit.MINUTES)
    // The state keeps 120 as a number and keeps the chosen unit.
    assertEquals(120L, model.componentState.delayPingUi.value)
    assertEquals(DurationUnit.MINUTES, model.componentState.connectionIdleTimeout.unit)

    val restored = newModel()
    assertEquals("120", restored.delayPingUiProperty.value.value)
    assertEquals("2", restored.timeouts[0].value.value)
    assertEquals(DurationUnit.MINUTES, restored.timeouts[0].unit.value)
    // The restored 2 minutes is also what ConnectionTimeouts reads.
    assertEquals(2.toDuration(DurationUnit.MINUTES), ConnectionTimeouts.readConnectionIdleTime)

    restored.resetConfiguration()
    assertTrue((listOf(restored.delayPingDirectProperty, restored.delayPingUiProperty) + restored.timeouts).all { it.isDefault })
    assertEquals(0L, restored.componentState.delayPingUi.value)
    // After the reset, the state holds 30000 for the idle timeout and 0 for the UI delay.
    assertEquals(30_000L, restored.componentState.connectionIdleTimeout.value)
    assertEquals(ConnectionTimeouts.defaultReadConnectionIdleTime, ConnectionTimeouts.readConnectionIdleTime)
  }

  @Test
  fun `enabled flag follows the proxy state topic and is written to the service`() {
    val model = newModel()
    // The subscription is bound to the lifetime of the project that owns this model.
    model.subscribeOnProxyState(projects.last().lifetime)
    // Setting the service flag updates the subscribed model, and a model created afterwards also
    // starts enabled. Clearing the model's flag writes false back to the service.
    widgetService.isEnabled = true
    assertTrue(model.enabledProperty.value)
    assertTrue(newModel().enabledProperty.value)
    model.enabledProperty.set(false)
    assertFalse(widgetService.isEnabled)
  }

  @Test
  fun `wire state, speeds and pings are shown as text`() {
    val model = newModel()
    model.startWireStatsUpdater(projects.last().lifetime)
    wire.state().set(ConnectionState.CONNECTING)
    wire.sentBytes.addAndGet(64 * 1024)
    val deadline = System.nanoTime() + 2_000_000_000
    // The loop waits up to 2 s for the updater to show a KB/s speed. Then an empty invokeAndWait
    // runs before the state text is read.
    while (!model.transportSpeedStateProperty.value.contains("KB/s") && System.nanoTime() < deadline) Thread.sleep(20)
    application.invokeAndWait { }
    assertEquals("CONNECTING", model.wireConnectionStateProperty.value)
    // 64 KB sent shows up as an upload speed with one decimal and a download of 0 B/s.
    assertTrue(Regex("Host CONNECTING: up \\d+[.,]\\d KB/s, down 0 B/s").matches(model.transportSpeedStateProperty.value),
               model.transportSpeedStateProperty.value)

    // 7 and 999 are right-aligned to four characters and share one unit suffix. 1000 and 12345 do
    // not end with that suffix and give different texts.
    val texts = listOf(7, 999, 1000, 12345).map { wire.directPings.set(it); model.pingsDirectProperty.value }
    assertEquals(listOf("   7", " 999"), texts.take(2).map { it.take(4) })
    val millisecondUnit = texts[0].drop(4)
    assertEquals(millisecondUnit, texts[1].drop(4))
    assertTrue(texts.drop(2).none { it.endsWith(millisecondUnit) }, texts.toString())
    assertNotEquals(texts[2], texts[3])
    wire.uiPings.set(2500)
    wire.directPings.set(2500)
    // Equal values give the same text for the UI and direct pings.
    assertEquals(model.pingsDirectProperty.value, model.pingUiProperty.value)
  }
}
