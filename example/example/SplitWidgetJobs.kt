/*
 * Exercises the connection configuration widget model against a single client wire registered in
 * WireStorage. Key=value arguments set the enabled flag, the direct and UI ping delays and three
 * duration timeouts; the model, its component state, the wire's ping delay and ConnectionTimeouts
 * are printed after each phase. The wire is then marked connected and fed traffic for 1.2 seconds
 * while UI-thread stalls are timed, ping values are pushed through it, and the proxy state is
 * flipped and the configuration reset.
 */
package example

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.platform.split.connection.config.settings.timeouts.ConnectionTimeouts
import com.intellij.platform.split.connection.controlCenterTab.ConnectionConfigInternalWidgetModel
import com.intellij.platform.split.connection.controlCenterTab.ConnectionConfigurationWidgetService
import com.intellij.platform.split.connection.controlCenterTab.property.ConnectionConfigDurationProperty
import com.intellij.platform.split.connection.core.ConnectionState
import com.intellij.platform.split.connection.core.wire.storage.WireEntry
import com.intellij.platform.split.connection.core.wire.storage.WireStorage
import com.intellij.util.application
import com.jetbrains.rd.platform.util.lifetime
import kotlin.time.DurationUnit

fun widget(args: List<String>) {
  // An argument without '=' maps its whole text to an empty value.
  val options = args.associate { it.substringBefore('=') to it.substringAfter('=', "") }
  val known = listOf("enabled", "direct", "ui", "idle", "interval", "termination", "pings")
  options.keys.firstOrNull { it !in known }?.let { usage("unknown option $it") }
  // Comma-separated millisecond values, 250, 1000 and 12345 by default.
  val pings = options["pings"]?.split(',')?.map { it.toIntOrNull() ?: usage("ping $it is no number of ms") } ?: listOf(250, 1000, 12345)
  // the host: one client wire, not connected yet, and a project whose connection tab is open
  val wire = WireEntry(ClientId.localId).also { service<WireStorage>().addEntry(it) }.transport().wire()
  val project = Project("widget-demo", System.getProperty("java.io.tmpdir"))
  val model = project.service<ConnectionConfigInternalWidgetModel>()
  model.subscribeOnProxyState(project.lifetime)
  model.startWireStatsUpdater(project.lifetime)
  // Every configuration property is cast to a duration property; zip pairs them in order with
  // idle, interval and termination, so extra properties are left out and fewer leave the later
  // keys unedited.
  val timeouts = model.connectionConfigProperties.map { it as ConnectionConfigDurationProperty }
  val edited = listOf("direct" to model.delayPingDirectProperty, "ui" to model.delayPingUiProperty) +
               listOf("idle", "interval", "termination").zip(timeouts)
  fun show(title: String) {
    // The empty invokeAndWait returns only after events already queued on the UI thread have run,
    // so the printed values include those updates.
    application.invokeAndWait { }
    println("-- $title: enabled=${model.enabledProperty.value} wire=${model.wireConnectionStateProperty.value}")
    edited.forEach { (key, p) -> println("  $key${p.name?.let { " ($it)" } ?: ""} = ${p.value.value} ${p.unit.value}${if (p.isDefault) " (default)" else ""}") }
    with(model.componentState) {
      println("  state: $delayPingDirect, $delayPingUi, $connectionIdleTimeout, $pingsInterval, $transportLifetimeTerminationDelay")
    }
    println("  ping channel delay: ${wire.pingChannel()?.delaySink()?.delay ?: "no ping channel"}")
    println("  timeouts: idle ${ConnectionTimeouts.readConnectionIdleTime}, ping interval ${ConnectionTimeouts.pingInterval}, " +
            "termination ${ConnectionTimeouts.lifetimeTerminationDelay}")
  }
  options["enabled"]?.let { model.enabledProperty.set(it.toBooleanStrictOrNull() ?: usage("enabled=true or enabled=false")) }
  for ((key, property) in edited) {
    val text = options[key] ?: continue
    // Units are tried in list order, and "ms" must precede "s" because "500ms" also ends with "s";
    // the length check keeps a bare "s" as a value, so "30s" gives 30 seconds and "250" gives 250
    // milliseconds.
    val (suffix, unit) = units.firstOrNull { text.length > it.first.length && text.endsWith(it.first) } ?: ("" to DurationUnit.MILLISECONDS)
    // The unit is set before the value.
    property.unit.set(unit)
    property.value.set(text.removeSuffix(suffix))
  }
  show("edited")
  wire.state().set(ConnectionState.CONNECTED)
  val started = System.nanoTime()
  var stall = 0L
  // For 1.2 seconds each round adds 2048 sent and 100 received bytes and runs a 10 ms sleep on the
  // UI thread; the stall is the longest wait beyond those 10 ms, in whole milliseconds.
  while (System.nanoTime() - started < 1_200_000_000) {
    wire.sentBytes.addAndGet(2048)
    wire.receivedBytes.addAndGet(100)
    val t = System.nanoTime()
    application.invokeAndWait { Thread.sleep(10) }
    stall = maxOf(stall, (System.nanoTime() - t) / 1_000_000 - 10)
  }
  show("wire connected")
  println("  longest UI-thread stall: $stall ms; speeds: ${model.transportSpeedStateProperty.value}")
  for (ms in pings) {
    wire.directPings.set(ms)
    // Both counters get the same value, so the direct and UI labels can be compared side by side.
    wire.uiPings.set(ms)
    println("  ping $ms ms -> direct '${model.pingsDirectProperty.value}', ui '${model.pingUiProperty.value}'")
  }
  // Sets the widget service to the opposite of the model's current enabled value, then resets the
  // configuration.
  service<ConnectionConfigurationWidgetService>().isEnabled = !model.enabledProperty.value
  model.resetConfiguration()
  show("proxy state toggled through its topic, then reset")
  project.close()
}

private val units = listOf("ms" to DurationUnit.MILLISECONDS, "s" to DurationUnit.SECONDS, "m" to DurationUnit.MINUTES,
                          "h" to DurationUnit.HOURS)
