/*
 * Keeps the widget's durations as mutable amount-and-unit pairs: both ping delays start at zero,
 * and the three timeouts start at the ConnectionTimeouts defaults.
 */
package com.intellij.platform.split.connection.controlCenterTab.state

import com.intellij.platform.split.connection.config.settings.timeouts.ConnectionTimeouts
import kotlin.time.Duration
import kotlin.time.DurationUnit

class ConnectionConfigDurationStateProperty(var value: Long, var unit: DurationUnit) {
  /**
   * Stores whole milliseconds, so a 30-second default becomes 30000 MILLISECONDS and any
   * sub-millisecond part is dropped.
   */
  constructor(default: Duration) : this(default.inWholeMilliseconds, DurationUnit.MILLISECONDS)

  /**
   * Prints, for example, "30000 MILLISECONDS".
   */
  override fun toString(): String = "$value $unit"
}

/** The widget's values, kept while the application runs; defaults are those of the properties. */
class ConnectionConfigurationWidgetState {
  val delayPingDirect = ConnectionConfigDurationStateProperty(Duration.ZERO)
  val delayPingUi = ConnectionConfigDurationStateProperty(Duration.ZERO)
  val connectionIdleTimeout = ConnectionConfigDurationStateProperty(ConnectionTimeouts.defaultReadConnectionIdleTime)
  val pingsInterval = ConnectionConfigDurationStateProperty(ConnectionTimeouts.defaultPingInterval)
  val transportLifetimeTerminationDelay = ConnectionConfigDurationStateProperty(ConnectionTimeouts.defaultLifetimeTerminationDelay)
}
